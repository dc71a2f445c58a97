/*
 * Gives Android a factory that fills the rows of a collection widget through remote views.
 */
package im.doit.pro.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * ListView 类型 widget 的后台 service
 * 
 */
public class WidgetListWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each call builds a fresh factory, passing this service as context along with the request
		// intent.
		return new ListViewsFactory(this, intent);
	}
}
