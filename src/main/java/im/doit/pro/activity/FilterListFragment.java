/*
 * Lists the user's saved filters that are neither hidden nor deleted, and summarizes each filter's
 * criteria in its row. onCreateView stores the arguments, starts a background load in initData,
 * then builds the list and pull-to-refresh views and wires the click handler. The load task's
 * result goes to ListViewAdapter, which builds its rows from the ViewHolder class. Tapping a row
 * opens FilterViewPagerActivity with that Filter as the "filter" extra. Pulling to refresh sends a
 * sync broadcast, and afterSync reloads the list through a subclass of the load task that shows no
 * progress dialog.
 */
package im.doit.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Project;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.ui.component.AutoEllipsizeViewGroup;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.List;

public class FilterListFragment extends BaseFragment implements OnRefreshListener{

	/**
	 * Keeps the bundle in a field rather than passing it to the fragment's arguments; initData
	 * later reads the "box" entry from it.
	 */
	public static FilterListFragment getInstance(Bundle args) {
		FilterListFragment filterListFragment = new FilterListFragment();
		filterListFragment.mArgs = args;
		return filterListFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "box" key that initData reads, so a restored bundle can stand in for the
		// original arguments in onCreateView.
		outState.putSerializable("box", mBox);
	}

	private Bundle mArgs;

	private LoadingFilters mLoadingFilters;

	private View mLayoutView;

	private ListViewEmptyView mListViewEmptyView;
	private ListView mListView;
	private ListViewAdapter mListAdapter;

	private Box mBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A saved state replaces the factory arguments; both carry the Box under "box", so
		// initData works the same on a first launch and on a restore.
		if (savedInstanceState != null) {
			mArgs = savedInstanceState;
		}

		mLayoutView = inflater.inflate(R.layout.activity_filter_list, container,
				false);

		// The load started here hands its result to mListAdapter in onPostExecute, so the adapter
		// that initView creates must exist before that result is delivered.
		initData();

		initView();

		initListener();
		
		return mLayoutView;
	}
	
	@Override
	public void onDestroy() {
		// mLoadingFilters is cleared when the load finishes, so only a load still in flight is
		// cancelled here.
		if (null != mLoadingFilters) {
			mLoadingFilters.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void afterSync() {
		super.afterSync();
		
		// A fresh task instance is used each time because a task object can only be executed once;
		// it is not stored in mLoadingFilters, so onDestroy does not cancel it.
		new LoadingFiltersAfterSync().execute();
	}

	private void initData() {
		mBox = (Box) mArgs.getSerializable("box");

		mLoadingFilters = new LoadingFilters();
		mLoadingFilters.execute();
	}

	private void initView() {
		mListViewEmptyView = (ListViewEmptyView) mLayoutView.findViewById(R.id.empty_wrap);

		mListView = (ListView) mLayoutView.findViewById(R.id.list_view);
		mListAdapter = new ListViewAdapter(getActivity());
		mListView.setAdapter(mListAdapter);

		initPullToRefreshView();
	}

	private void initPullToRefreshView() {
		mPullToRefreshLayout = (PullToRefreshLayout) mLayoutView.findViewById(R.id.ptr_layout);

		// Only the list view is registered as pullable, and this fragment is the listener, so a
		// pull ends in onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
			.theseChildrenArePullable(new int[]{R.id.list_view})
			.listener(this)
			.setup(mPullToRefreshLayout);
	}

	private void initListener() {

		// Taps open a detail screen instead of marking rows as selected, so no choice mode is
		// needed.
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(getActivity(),
						FilterViewPagerActivity.class);
				// Position indexes straight into the adapter's current list, which holds the same
				// rows the list view shows.
				intent.putExtra("filter", (Filter) mListAdapter.getItem(position));
				startActivity(intent);

			}
		});

	}

	/**
	 * Holds the filter list the load task supplies; getCount treats a null list as empty, so the
	 * list can be drawn before any data arrives.
	 */
	protected class ListViewAdapter extends BaseAdapter {

		private ArrayList<Filter> mListEntities;
		private Context mContext;

		public ListViewAdapter(Context context) {
			mContext = context;
		}

		public void setDatas(ArrayList<Filter> listEntities) {
			this.mListEntities = listEntities;
		}

		public ArrayList<Filter> getDatas() {
			return this.mListEntities;
		}

		/**
		 * Replaces the data, redraws the rows and pushes getSubTitleText to the listener held by
		 * the fragment; since getSubTitleText returns null here, that listener receives null
		 * unless a subclass overrides it.
		 */
		public void setDatasAndRefreshView(ArrayList<Filter> listEntities) {
			this.setDatas(listEntities);
			this.notifyDataSetChanged();

			mUpdateSubtitleTextListener
					.updateActionBarSubTitle(getSubTitleText());
		}

		@Override
		public int getCount() {
			return null == mListEntities ? 0 : mListEntities.size();
		}

		@Override
		public Filter getItem(int position) {
			return mListEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, so callers should go by position, as the item click
			// handler does.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Filter filter = getItem(position);

			ViewHolder viewHolder = null;
			// The row view is itself the ViewHolder, a LinearLayout subclass, so a recycled
			// convertView can be cast back and refilled without new findViewById calls.
			if (null == convertView) {
				viewHolder = new ViewHolder(mContext);
			} else {
				viewHolder = (ViewHolder) convertView;
			}

			viewHolder.setViewContent(position, filter);

			viewHolder.setItemBackgroud(R.drawable.listview_task_bg);

			return viewHolder;
		}

		protected String getSubTitleText() {
			return null;
		}

		/**
		 * Inflates the filter row layout into itself and keeps direct references to the title, the
		 * attribute container and one label per filter criterion.
		 */
		private class ViewHolder extends LinearLayout {

			public TextView nameTV;
			public AutoEllipsizeViewGroup attributeWrap;

			public TextView statusTV;
			public TextView priorityTV;
			public TextView groupbyTV;
			public TextView orderbyTV;
			public TextView startatTV;
			public TextView endatTV;
			public TextView contextsTV;
			public TextView projectsTV;
			public TextView tagsTV;
			public TextView forwardedbyTV;
			public TextView assignmentTV;

			public ViewHolder(Context context) {
				super(context);
				inflate(getActivity(), R.layout.layout_listview_filter, this);

				nameTV = (TextView) findViewById(R.id.title);
				attributeWrap = (AutoEllipsizeViewGroup) findViewById(R.id.attributes_wrap);
				statusTV = (TextView) findViewById(R.id.status);
				priorityTV = (TextView) findViewById(R.id.priority);
				groupbyTV = (TextView) findViewById(R.id.groupby);
				orderbyTV = (TextView) findViewById(R.id.orderby);
				startatTV = (TextView) findViewById(R.id.startat);
				endatTV = (TextView) findViewById(R.id.endat);
				contextsTV = (TextView) findViewById(R.id.contexts);
				projectsTV = (TextView) findViewById(R.id.projects);
				tagsTV = (TextView) findViewById(R.id.tags);
				forwardedbyTV = (TextView) findViewById(R.id.forwardedby);
				assignmentTV = (TextView) findViewById(R.id.assignment);
			}

			/**
			 * Each setter hides its label when that criterion is unset and otherwise shows it with
			 * text; the attribute container is then shown only if some child label is still
			 * visible.
			 */
			public void setViewContent(int position, Filter filter) {
				nameTV.setText(filter.getName());

				setStatusTVContent(filter);
				setPriorityViewContent(filter);
				setGroupbyViewContent(filter);
				setSortbyViewContent(filter);
				setStartatViewContent(filter);
				setEndatViewContent(filter);
				setContextViewContent(filter);
				setProjectViewContent(filter);
				setTagViewContent(filter);
				setForwaredbyViewContent(filter);
				setAssignmentViewContent(filter);

				attributeWrap.setVisibility(attributeWrap
						.isChildrenVisibility() ? View.VISIBLE : View.GONE);

			}

			public void setItemBackgroud(int resId) {
				this.setBackgroundResource(resId);
			}

			private void setStatusTVContent(Filter filter) {
				if (StringUtils.isEmpty(filter.getStatus())) {
					statusTV.setVisibility(View.GONE);
					return;
				} else {
					statusTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.status_with_colon));
				// Only "completed" and "uncompleted" add a value; any other non-empty status shows
				// the label prefix alone.
				if ("completed".equals(filter.getStatus())) {
					sb.append(ViewUtils.getText(R.string.completed));
				} else if ("uncompleted".equals(filter.getStatus())) {
					sb.append(ViewUtils.getText(R.string.uncompleted));
				}

				statusTV.setText(sb.toString());
			}

			private void setPriorityViewContent(Filter filter) {
				if (CollectionUtils.isEmpty(filter.getPriorities())) {
					priorityTV.setVisibility(View.GONE);
					return;
				} else {
					priorityTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.priority_with_colon));
				Integer priority = null;
				// Negative priorities are skipped, and a comma follows every index except the
				// last. For priorities [1, -1, 3], index 0 is written with a comma after it, index
				// 1 is skipped, and index 2 is written last, giving two names joined by one comma.
				for (int i = 0, size = filter.getPriorities().size(); i < size; i++) {
					priority = filter.getPriorities().get(i);
					if (priority < 0) {
						continue;
					}

					// TaskUIHelper.formatPriority maps the number to a string resource id, which
					// ViewUtils.getText resolves to text.
					sb.append(ViewUtils.getText(TaskUIHelper.formatPriority(priority)));

					if (i < size - 1) {
						sb.append(",");
					}
				}

				priorityTV.setText(sb.toString());
			}

			private void setGroupbyViewContent(Filter filter) {
				if (null == filter.getGroupBy()) {
					groupbyTV.setVisibility(View.GONE);
					return;
				} else {
					groupbyTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.groupby_with_colon));
				// Group-by values other than the five handled here leave only the label prefix.
				if (GroupByType.start_at.equals(filter.getGroupBy())) {
					sb.append(ViewUtils.getText(R.string.groupby_start_at));
				} else if (GroupByType.end_at.equals(filter.getGroupBy())) {
					sb.append(ViewUtils.getText(R.string.groupby_end_at));
				} else if (GroupByType.priority.equals(filter.getGroupBy())) {
					sb.append(ViewUtils.getText(R.string.priority));
				} else if (GroupByType.project.equals(filter.getGroupBy())) {
					sb.append(ViewUtils.getText(R.string.project));
				} else if (GroupByType.context.equals(filter.getGroupBy())) {
					sb.append(ViewUtils.getText(R.string.context));
				}

				groupbyTV.setText(sb.toString());
			}

			private void setSortbyViewContent(Filter filter) {
				// orderBy is a list of lists; the raw List cast lets the first inner list reach
				// the emptiness check, and the row is hidden when either level is empty.
				if (CollectionUtils.isEmpty(filter.getOrderBy())
						|| CollectionUtils.isEmpty((List) filter.getOrderBy().get(0))) {
					orderbyTV.setVisibility(View.GONE);
					return;
				} else {
					orderbyTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.sortby_with_colon));
				// Only the first key of the first inner list is shown. For orderBy [["priority",
				// ...]] the label reads as the priority text, and keys other than end_at, priority
				// and start_at leave only the prefix.
				ArrayList<String> sorts = filter.getOrderBy().get(0);
				String sort = sorts.get(0);

				if ("end_at".equals(sort)) {
					sb.append(ViewUtils.getText(R.string.groupby_end_at));
				} else if ("priority".equals(sort)) {
					sb.append(ViewUtils.getText(R.string.priority));
				} else if ("start_at".equals(sort)) {
					sb.append(ViewUtils.getText(R.string.groupby_start_at));
				}

				orderbyTV.setText(sb.toString());
			}

			private void setStartatViewContent(Filter filter) {
				if (StringUtils.isEmpty(filter.getStartAt())) {
					startatTV.setVisibility(View.GONE);
					return;
				} else {
					startatTV.setVisibility(View.VISIBLE);
				}

				// The prefix is a resource string and the relative date text is appended to it
				// directly.
				String mFormatText = ViewUtils
						.getText(R.string.start_time_with_colon);
				String applyDateShow = formatDate(filter.getStartAt());

				mFormatText += applyDateShow;
				startatTV.setText(mFormatText);
			}

			private void setEndatViewContent(Filter filter) {
				if (StringUtils.isEmpty(filter.getEndAt())) {
					endatTV.setVisibility(View.GONE);
					return;
				} else {
					endatTV.setVisibility(View.VISIBLE);
				}

				String mFormatText = ViewUtils
						.getText(R.string.deadline_with_colon);
				String applyDateShow = formatDate(filter.getEndAt());

				mFormatText += applyDateShow;
				endatTV.setText(mFormatText);
			}

			/**
			 * Named ranges map to fixed strings. Any other value is split on ":" and its first two
			 * parts fill the time_after_today format, so "3:7" passes "3" and "7" as the two
			 * format arguments.
			 */
			private String formatDate(String date) {
				if ("today".equals(date)) {
					return ViewUtils.getText(R.string.time_today);
				} else if ("tomorrow".equals(date)) {
					return ViewUtils.getText(R.string.time_tomorrow);
				} else if ("this_workday".equals(date)) {
					return ViewUtils
							.getText(R.string.time_this_workweek);
				} else if ("this_week".equals(date)) {
					return ViewUtils.getText(R.string.time_this_week);
				} else if ("this_month".equals(date)) {
					return ViewUtils.getText(R.string.time_this_month);
				} else if ("next_workday".equals(date)) {
					return ViewUtils.getText(R.string.time_next_workweek);
				} else if ("next_week".equals(date)) {
					return ViewUtils.getText(R.string.time_next_week);
				} else if ("next_month".equals(date)) {
					return ViewUtils.getText(R.string.time_next_month);
				} else {
					String[] dates = date.split(":");
					return ViewUtils.format(
							ViewUtils.getText(R.string.time_after_today),
							new Object[]{dates[0], dates[1]});
				}
			}

			private void setContextViewContent(Filter filter) {
				if (CollectionUtils.isEmpty(filter.getContexts())) {
					contextsTV.setVisibility(View.GONE);
					return;
				} else {
					contextsTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.contexts_with_colon));
				String uuid = null;
				// Each entry is a context UUID and is looked up through the persistence layer on
				// every bind. Empty entries are skipped, and a UUID with no stored context adds no
				// name.
				for (int i = 0, size = filter.getContexts().size(); i < size; i++) {
					uuid = filter.getContexts().get(i);
					if (StringUtils.isEmpty(uuid)) {
						continue;
					}

					if (StringUtils.isEmpty(uuid)) {
						sb.append(ViewUtils.getText(R.string.none));
					} else {
						// This runs on the UI thread during getView, so each bind costs one lookup
						// per context.
						TaskContext context = DoitApp.persist().taskContextDao
								.findByUUID(uuid);
						if (null != context) {
							sb.append(context.getName());
						}
					}

					if (i < size - 1) {
						sb.append(",");
					}
				}

				contextsTV.setText(sb.toString());
			}

			private void setProjectViewContent(Filter filter) {
				if (CollectionUtils.isEmpty(filter.getProjects())) {
					projectsTV.setVisibility(View.GONE);
					return;
				} else {
					projectsTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.projects_with_colon));
				String uuid = null;
				// Works the same way as the context label, but resolves UUIDs through projectDao
				// and appends project names.
				for (int i = 0, size = filter.getProjects().size(); i < size; i++) {
					uuid = filter.getProjects().get(i);
					if (StringUtils.isEmpty(uuid)) {
						continue;
					}

					if (StringUtils.isEmpty(uuid)) {
						sb.append(ViewUtils.getText(R.string.none));
					} else {
						Project project = DoitApp.persist().projectDao
								.findByUUID(uuid);

						if (null != project) {
							sb.append(project.getName());
						}
					}

					if (i < size - 1) {
						sb.append(",");
					}
				}

				projectsTV.setText(sb.toString());
			}

			private void setTagViewContent(Filter filter) {
				if (CollectionUtils.isEmpty(filter.getTags())) {
					tagsTV.setVisibility(View.GONE);
					return;
				} else {
					tagsTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(ViewUtils.getText(R.string.tags_with_colon));
				String tag = null;
				// Tags are shown as stored, with no lookup, and empty tags are skipped.
				for (int i = 0, size = filter.getTags().size(); i < size; i++) {
					tag = filter.getTags().get(i);
					if (StringUtils.isEmpty(tag)) {
						continue;
					}

					if (StringUtils.isEmpty(tag)) {
						sb.append(ViewUtils.getText(R.string.none));
					} else {
						sb.append(tag);
					}

					if (i < size - 1) {
						sb.append(",");
					}
				}

				tagsTV.setText(sb.toString());
			}

			private void setForwaredbyViewContent(Filter filter) {
				// A null senders object and an empty email list both hide the label, so the code
				// after this check can call getSenders().getEmail() directly.
				if (null == filter.getSenders()
						|| CollectionUtils.isEmpty(filter.getSenders()
								.getEmail())) {
					forwardedbyTV.setVisibility(View.GONE);
					return;
				} else {
					forwardedbyTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				// Action "in" selects the "received from" wording; any other action, including
				// null, selects the "excluding" wording.
				if ("in".equals(filter.getSenders().getAction())) {
					sb.append(ViewUtils
							.getText(R.string.from_as_recv_with_colon));
				} else {
					sb.append(ViewUtils
							.getText(R.string.exclude_recv_from_with_colon));
				}

				String email = null;
				for (int i = 0, size = filter.getSenders().getEmail().size(); i < size; i++) {
					email = filter.getSenders().getEmail().get(i);

					if (StringUtils.isEmpty(email)) {
						continue;
					}

					sb.append(email);

					if (i < size - 1) {
						sb.append(",");
					}
				}

				forwardedbyTV.setText(sb.toString());

			}

			private void setAssignmentViewContent(Filter filter) {
				// The same pattern as the forwarded-by label, applied to the filter's assignees.
				if (null == filter.getAssignTo()
						|| CollectionUtils.isEmpty(filter.getAssignTo()
								.getEmail())) {
					assignmentTV.setVisibility(View.GONE);
					return;
				} else {
					assignmentTV.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();
				// Action "in" selects the "sent to" wording; any other value selects the
				// "excluding sent to" wording.
				if ("in".equals(filter.getAssignTo().getAction())) {
					sb.append(ViewUtils.getText(R.string.to_as_send_with_colon));
				} else {
					sb.append(ViewUtils
							.getText(R.string.exclude_sent_to_with_colon));
				}

				String email = null;
				for (int i = 0, size = filter.getAssignTo().getEmail().size(); i < size; i++) {
					email = filter.getAssignTo().getEmail().get(i);
					if (StringUtils.isEmpty(email)) {
						continue;
					}

					sb.append(email);

					if (i < size - 1) {
						sb.append(",");
					}
				}

				assignmentTV.setText(sb.toString());

			}


		}

	}

	@Override
	public void onRefreshStarted(View view) {
		// Only a sync is requested here; the list reloads when afterSync runs.
		sendSyncManyBroadcast();
	}

	/**
	 * Shows a blocking progress dialog, reads filters on a background thread, then fills the
	 * adapter and toggles the empty view on the UI thread.
	 */
	private class LoadingFilters extends DoitAsyncTask<Void, Void, ArrayList<Filter>> {

		@Override
		protected void onPreExecute() {
			DProgressDialog.show(getActivity());
		}

		@Override
		protected ArrayList<Filter> doInBackground(Void... params) {
			// Reads only filters that are neither hidden nor deleted.
			return DoitApp.persist().filterDao.findAllNotHiddenNotDelete();
		}

		@Override
		protected void onPostExecute(ArrayList<Filter> filters) {
			mListAdapter.setDatasAndRefreshView(filters);

			// A null or empty result shows the empty view instead of the list.
			if (CollectionUtils.isNotEmpty(filters)) {
				mListViewEmptyView.setVisibility(View.GONE);
			} else {
				mListViewEmptyView.setVisibility(View.VISIBLE);
			}

			dimissDialog();

			// Clearing the field tells onDestroy that there is no load left to cancel.
			mLoadingFilters = null;
		}

		private void dimissDialog() {
			DProgressDialog.closeDialog(getActivity());
		}
	}
	
	// Reloads silently after a sync, without showing the progress dialog
	private class LoadingFiltersAfterSync extends LoadingFilters {
		/**
		 * This empty override drops the dialog, but the inherited onPostExecute still calls
		 * closeDialog and clears mLoadingFilters after this reload.
		 */
		@Override
		protected void onPreExecute() {
		}
	}
}
