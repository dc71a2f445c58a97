/*
 * Android binds to this service to get a RemoteViewsFactory that builds the rows of a widget's
 * collection view.
 */
package im.doit.pro.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetCalendarService extends RemoteViewsService {

	public WidgetCalendarService() {
		super();
	}

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call creates a new factory, given this service as context and the binding intent.
        return new WidgetCalendarViewsFactory(this, intent);
    }

}
