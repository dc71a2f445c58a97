/*
 * A month calendar view for picking a date, with shortcuts for today, tomorrow and next week and
 * buttons to step by year and month. mSelectedDate holds the chosen day or null, and mDate holds a
 * date in the month on screen; setCurrentDate sets both and redraws. initDateCells fills a fixed
 * 6×7 grid starting on the user's first weekday. It inflates the 42 cells on the first pass and
 * reuses them afterwards, tagging each with its date so a tap can be parsed back. Days before
 * mMinDate are disabled, and selections are reported to the listener as year, zero-based month and
 * day.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class DDatePicker extends LinearLayout {
	private Context mContext;
	private LayoutInflater layoutInflater;
	/** 当前显示的月份所在的日期 */
	private Calendar mDate;
	/**
	 * 最小可选日期
	 */
	private Calendar mMinDate;
	public interface OnSelectDateListener{
		void selectDate(int selectedYear, int selectedMonth, int selectedDayOfMonth);
	}
	private OnSelectDateListener mDateListener;
	/** 是否是初始化,用于第一次getView后修改标识 */
	private boolean isInit = false;
	/**
	 * 选中的日期，为null时没有选中日期
	 */
	private Calendar mSelectedDate;
	/** 当前选中的日期cell */
	private View selectedCell;
	//顶部的今天、明天、下周这几个按钮的布局
	private View topbarBtnsWrap;
	
	/**
	 * init must run first because setCurrentDate draws into the views it inflates; mMinDate must
	 * be set before that first draw so earlier days come out disabled.
	 */
	public DDatePicker(Context context, Calendar curDate, Calendar selectedDate, Calendar minDate) {
		super(context);
		init(context);
		mMinDate = DateUtils.copyDate(minDate);
		setCurrentDate(curDate, selectedDate);
	}
	
	public void setOnSelectDateListener(OnSelectDateListener listener){
		this.mDateListener = listener;
	}
	
	/**
	 * With no selection and no minimum, this shows curDate's month; when curDate is null, it shows
	 * the current month with nothing selected.
	 */
	public DDatePicker(Context context, Calendar curDate) {
		this(context, curDate, null, null);
	}
	
	public void setCurrentDate(Calendar calendar){
		setCurrentDate(calendar, null);
	}
	
	/**
	 * 设置日期
	 * @param curDate
	 * 选中此日期并显示其所在的月份，如果是null则是没有选中日期
	 * @param selectedDate
	 * curDate为null时用于决定显示哪个月份
	 */
	public void setCurrentDate(Calendar curDate, Calendar selectedDate){
		if(curDate != null){
			// A fresh Calendar holds the selection, so later in-place add calls by the step
			// buttons do not change the caller's object.
			mSelectedDate = Calendar.getInstance();
			mSelectedDate.setTimeInMillis(curDate.getTimeInMillis());
		} else {
			mSelectedDate = null;
		}
		
		initDefaultDate(curDate, selectedDate);
		setViewDate(curDate);
	}
	
	/**
	 * The month shown comes from curDate, else selectedDate, else the current time.
	 */
	private void initDefaultDate(Calendar curDate, Calendar selectedDate){
		if(curDate != null){
			mDate = DateUtils.copyDate(curDate);
		} else {
			if(selectedDate != null){
				mDate = DateUtils.copyDate(selectedDate);
			} else {
				mDate = Calendar.getInstance();
			}
		}
	}
	
	public void setDisplayTopbarBtns(boolean visible){
		if(visible){
			topbarBtnsWrap.setVisibility(View.VISIBLE);
		} else {
			topbarBtnsWrap.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Redraws the whole grid for the month held in mDate.
	 */
	private void setViewDate(Calendar date) {
		initDateCells();
	}

	/**
	 * 初始化控件
	 */
	private void init(Context context) {
		isInit = true;
		mContext = context;

		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
	}

	private void initView() {
		inflate(mContext, R.layout.layout_datepicker, this);
		topbarBtnsWrap = findViewById(R.id.datepicker_topbar_btns);
		View todayBtn = findViewById(R.id.today_btn);
		todayBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shortcut buttons select a day and report it to the listener at once.
				setCurrentDate(Calendar.getInstance());
				callback();
			}
		});
		View tomorrowBtn = findViewById(R.id.tomorrow_btn);
		tomorrowBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar instance = Calendar.getInstance();
				instance.add(Calendar.DATE, 1);
				
				setCurrentDate(instance);
				callback();
			}
		});
		View nexWeekBtn = findViewById(R.id.next_week_btn);
		nexWeekBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar instance = Calendar.getInstance();
				instance.add(Calendar.DATE, 7);
				
				setCurrentDate(instance);
				callback();
			}
		});
		View preYearBtn = findViewById(R.id.pre_year_btn);
		preYearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a selection, stepping moves the selected day and reports it; without one,
				// only the shown month moves and nothing is reported.
				if(mSelectedDate != null){
					mSelectedDate.add(Calendar.YEAR, -1);
					setCurrentDate(mSelectedDate);
					callback();
				} else {
					mDate.add(Calendar.YEAR, -1);
					setViewDate(mDate);
				}
			}
		}); 
		findViewById(R.id.next_year_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectedDate != null){
					mSelectedDate.add(Calendar.YEAR, 1);
					setCurrentDate(mSelectedDate);
					callback();
				} else {
					mDate.add(Calendar.YEAR, 1);
					setViewDate(mDate);
				}
			}
		});
		findViewById(R.id.pre_month_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectedDate != null){
					// Calendar.add keeps the day within the new month, so 31 March minus one month
					// gives the last day of February.
					mSelectedDate.add(Calendar.MONTH, -1);
					setCurrentDate(mSelectedDate);
					callback();
				} else {
					mDate.add(Calendar.MONTH, -1);
					setViewDate(mDate);
				}
			}
		});
		findViewById(R.id.next_month_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectedDate != null){
					mSelectedDate.add(Calendar.MONTH, 1);
					setCurrentDate(mSelectedDate);
					callback();
				} else {
					mDate.add(Calendar.MONTH, 1);
					setViewDate(mDate);
				}
			}
		});
		initWeekBar();
	}

	private void initWeekBar(){
		LinearLayout weekBar = (LinearLayout)findViewById(R.id.week_bar);
		int dayOfWeek = UserUtils.getDayOfWeekStart();//一周从周几开始，取值同Calendar.DAY_OF_WEEK
		// Clears any existing labels before the seven new ones are added.
		weekBar.removeAllViewsInLayout();
		android.widget.LinearLayout.LayoutParams param = 
				new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		//DAY_OF_WEEK从1开始，数组下标从0开始，所以减一
		for(int i=0;i<7;i++){
			TextView week = (TextView) layoutInflater.inflate(R.layout.layout_datepicker_week_cell, null);
			week.setLayoutParams(param);
			// Labels start at the user's first weekday and wrap around: with a start of 2
			// (Monday), the array indices run 1, 2, 3, 4, 5, 6, 0.
			week.setText(ViewUtils.getText(Constants.DAY_OF_WEEK_SHORT_FOR_WIDGET[ (dayOfWeek + i - 1)%7 ]));
			weekBar.addView(week);
		}
	}
	
	private void initDateCells(){
        String title = DateUtils.format(mDate, "yyyy MM");
        ((TextView)findViewById(R.id.current_month)).setText(title);
        //获取当前月的第一天
        Calendar curMonth = Calendar.getInstance();
        curMonth.setTimeInMillis(mDate.getTimeInMillis());
        curMonth.set(Calendar.DAY_OF_MONTH, curMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
        //本月的第一天是周几
        int day_of_week = curMonth.get(Calendar.DAY_OF_WEEK);
        //本月一共有几天
        int day_of_month = curMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Number of leading cells taken by the previous month. For example, a month starting on
        // Sunday (1) with weeks starting on Monday (2) gives -1, which wraps to 6.
        int day_of_week_start = day_of_week - UserUtils.getDayOfWeekStart();
        if(day_of_week_start < 0){
        	//如果星期天开始（日，一，二，三，四，五，六） day_of_week 对应（1，2，3，4，5，6，7）
        	//如果周三是第一天开始 （三，四，五，六，日，一，二）
        	day_of_week_start += 7;
        }
        // Index one past this month's last cell; cells before day_of_week_start or at this index
        // and later belong to neighbouring months.
        int day_of_week_end = day_of_week_start + day_of_month;//结束
        
        //从第一行第一个cell对应的日期开始
        curMonth.add(Calendar.DATE, -day_of_week_start);

        android.widget.LinearLayout.LayoutParams param = 
    			new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // The grid always has 42 cells (six weeks), enough for any month, which needs at most 6
        // leading cells plus 31 days.
        for(int i = 0; i < 42; i++){
        	// Rows are looked up by resource name, from row_0 to row_5.
        	LinearLayout parentRow = (LinearLayout)findViewById( ViewUtils.getId( "row_"+(i/7) , "id") );
        	View cellView = getDateCellView(param, i, parentRow);//获取View 
        	/*设置Event begin*/
        	setDateCellViewContent(cellView, curMonth);
        	/*设置Event end*/
        	/*提供数据 begin*/
            setDateTextViewContent(cellView, curMonth, day_of_week_start, day_of_week_end, i);
            /*提供数据 end*/
            if(isInit){
            	// Cells are added to the rows only on the first pass; later passes find them in
            	// the rows by position.
            	parentRow.addView(cellView);
            }
            curMonth.add(Calendar.DATE, 1);
		}
        // Cleared after the first fill, so later redraws reuse the existing cells instead of
        // inflating new ones.
        isInit = false;
	}
	//根据是否为选中日期设置cell的选中状态
	private void setCellBackGround(Calendar curCell, View cellView){
		// Remembers the matching cell so that a later tap can unselect it.
		if(mSelectedDate != null && DateUtils.diffDay(curCell, mSelectedDate) == 0){
			selectedCell = cellView;
			cellView.setSelected(true);
		} else {
			cellView.setSelected(false);//getView的时候cell会是复用的，必须保证每次getView都判断
		}
	}
	/**
	 * 
	 * @param params
	 * 初始化时新建cell使用的布局参数
	 * @param index
	 * 需要获取View的位置，从0-41，取余7得到在所在行中的位置
	 * @param parent
	 * cell所在的行，非初始化时cell是复用的，从中获取即可
	 * @return cell的View
	 */
	private View getDateCellView(android.widget.LinearLayout.LayoutParams params, int index, LinearLayout parent){
		View cellView;
		if(isInit){
			cellView = layoutInflater.inflate(R.layout.layout_datepicker_date_cell, null);
			cellView.setLayoutParams(params);
		} else {
			cellView = parent.getChildAt( index % 7 );
		}
		return cellView;
	}
	
	private void setDateCellViewContent(View cellView, Calendar calendar){
		// The tag holds the cell's date as yyyy/MM/dd text, which onDateCellSelected parses back
		// into a Calendar.
		Object date = DateUtils.format(calendar, "yyyy/MM/dd");
        cellView.setTag(date);
        setCellBackGround(calendar, cellView);
        boolean isClickable = true;
        if(mMinDate != null){
        	//当前日期不在mMinDate之前才可点击
        	isClickable = !DateUtils.before(calendar, mMinDate, true);
        }
        setCellClickListener(cellView, isClickable);
	}
	
	private void setCellClickListener(View cellView, boolean isClickable){
		if(!isClickable){
			cellView.setEnabled(false);
			cellView.setOnClickListener(null);
		} else {
			cellView.setEnabled(true);
			cellView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDateCellSelected(v);
				}
			});
		}
	}
	
	/**
	 * Tapping a cell in another month redraws the grid on that month, after the listener has been
	 * told. A first selection made when nothing was selected does not redraw.
	 */
	private void onDateCellSelected(View v){
		if(selectedCell != null)
			selectedCell.setSelected(false);
		selectedCell = v;
		selectedCell.setSelected(true);
		Calendar tempCal = DateUtils.parse(selectedCell.getTag().toString(), "yyyy/MM/dd");
		boolean isChangeMon = false;
		if(mSelectedDate != null){
			if(DateUtils.diffMonth(tempCal, mSelectedDate) != 0){
				isChangeMon = true;
			}
		}
		mSelectedDate = tempCal;
		callback();
        if(isChangeMon){
        	setCurrentDate(mSelectedDate);
        }
	}
	private void setDateTextViewContent(View cellView, Calendar calendar,int prev, int next, int index){
		TextView datecell = (TextView) cellView.findViewById(R.id.date_cell);
		datecell.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
		setCellTextColor(datecell, calendar, prev, next, index);
	}

	private void setCellTextColor(TextView datecell, Calendar calendar,int prev, int next, int index){
		/*设置颜色 begin*/
        boolean isDisabled = false;
        if(mMinDate != null){
        	//当前日期在mMinDate之前则禁用
        	isDisabled = DateUtils.before(calendar, mMinDate, true);
        }
        // A disabled today still gets the today colour; other days before mMinDate get the
        // disabled colour.
        if(isDisabled){
        	//禁用
        	if(DateUtils.isToday(calendar)){
            	datecell.setTextColor(ViewUtils.getColor(R.color.datepicker_cell_text_today));
            } else {
            	datecell.setTextColor(ViewUtils.getColor(R.color.datepicker_cell_text_disable));
            }
        } else {
        	// Enabled cells outside this month use the other-month colour. Inside the month, the
        	// selected day uses the normal colour even when it is today.
        	if(index < prev || index >= next){
            	datecell.setTextColor(ViewUtils.getColor(R.color.datepicker_other_month_text_color));
            } else {
            	if(mSelectedDate != null && DateUtils.diffDay(calendar, mSelectedDate) == 0){
            		datecell.setTextColor(ViewUtils.getColors(R.color.datepicker_cell_text));
            	} else {
            		if(DateUtils.isToday(calendar)){
                    	datecell.setTextColor(ViewUtils.getColor(R.color.datepicker_cell_text_today));
                    } else {
                    	datecell.setTextColor(ViewUtils.getColors(R.color.datepicker_cell_text));
                    }
            	}
            }
        }
        /*设置颜色 end*/
	}

	/**
	 * Every call site here sets mSelectedDate first; the month passed on is Calendar's zero-based
	 * value.
	 */
	private void callback(){
		if(mDateListener != null){
			mDateListener.selectDate(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
		}
	}
}
