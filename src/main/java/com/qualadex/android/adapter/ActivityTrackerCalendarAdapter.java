package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import org.apache.commons.lang3.time.DateFormatUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity tracker's calendar: one cell per day with the questions answered on it, today at
 * position 0 and older days after it, loaded a group (week) of days at a time. A tapped day
 * becomes the selection.
 */
public class ActivityTrackerCalendarAdapter extends RecyclerView.Adapter<ActivityTrackerCalendarAdapter.DayHolder> {

    public interface SelectionUpdatedCallback {
        void onSelectionUpdated(long selectedTimestamp);
    }

    private final Context mContext;
    private final int mGroupSize;
    private int mDayCount;
    private int mSelectedPosition;
    private Map<String, Integer> mQuestionsAnsweredCounts = new HashMap<>();
    private SelectionUpdatedCallback mSelectionUpdatedCallback;
    private RecyclerView mRecyclerView;
    private boolean mLoadingPreviousWeek;

    public ActivityTrackerCalendarAdapter(Context context, int groupSize) {
        mContext = context;
        mGroupSize = groupSize;
        // The list starts with one group of days, today first.
        mDayCount = groupSize;
    }

    public void setSelectionUpdatedCallback(SelectionUpdatedCallback callback) {
        mSelectionUpdatedCallback = callback;
    }

    /**
     * @param questionsAnsweredCounts questions answered per day (yyyyMMdd)
     */
    public void updateCalendar(Map<String, Integer> questionsAnsweredCounts) {
        mQuestionsAnsweredCounts = questionsAnsweredCounts;
        notifyDataSetChanged();
    }

    /**
     * Adds the week before the oldest loaded day. Scroll callbacks call it, and they may run in a
     * layout pass, when the list must not change: the week is added after it, once.
     */
    public void loadPreviousWeek() {
        // The flag makes repeated scroll callbacks before the post runs add one week, not several.
        // Before the adapter is attached, nothing is added.
        if (mRecyclerView != null && !mLoadingPreviousWeek) {
            mLoadingPreviousWeek = true;
            mRecyclerView.post(() -> {
                mLoadingPreviousWeek = false;
                mDayCount += mGroupSize;
                // The new days are appended after the old count. For example, with a group of 7
                // and 7 days loaded, the count becomes 14 and positions 7 to 13 are inserted.
                notifyItemRangeInserted(mDayCount - mGroupSize, mGroupSize);
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so loadPreviousWeek can post its change outside a layout pass.
        mRecyclerView = recyclerView;
    }

    /**
     * Selects today again.
     */
    public void resetCalendar() {
        select(0);
    }

    private long getTimestamp(int position) {
        Calendar day = Calendar.getInstance();
        // Position n is n days before now at the same clock time: position 3 is three days ago.
        day.add(Calendar.DAY_OF_YEAR, -position);
        return day.getTimeInMillis();
    }

    private void select(int position) {
        int previous = mSelectedPosition;
        mSelectedPosition = position;
        // Both cells are rebound, so the old one loses its highlight. When the same day is tapped
        // again, it is notified twice.
        notifyItemChanged(previous);
        notifyItemChanged(position);
        if (mSelectionUpdatedCallback != null) {
            mSelectionUpdatedCallback.onSelectionUpdated(getTimestamp(position));
        }
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_activity_tracker_day, parent, false);
        // A group of days fills the list's width (the layout manager's, known while measuring);
        // before the list has a width, a day keeps its own, so a week never takes no room.
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        // Integer division leaves the remainder unused. For example, 1000 px over a group of 7
        // gives 142 px per day, with 6 px left over.
        int width = layoutManager.getWidth() - layoutManager.getPaddingStart() - layoutManager.getPaddingEnd();
        if (width > 0) {
            view.getLayoutParams().width = width / mGroupSize;
        }
        return new DayHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayHolder holder, int position) {
        long timestamp = getTimestamp(position);
        // A day missing from the map shows 0.
        Integer count = mQuestionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(timestamp));
        holder.dayName.setText(DateFormatUtils.format(timestamp, "EEE"));
        holder.dayNumber.setText(DateFormatUtils.format(timestamp, "d"));
        holder.count.setText(String.valueOf(count != null ? count : 0));
        holder.itemView.setSelected(position == mSelectedPosition);
        // The position is read when tapped, not captured at bind time, so it stays current after
        // the list changes.
        holder.itemView.setOnClickListener(v -> select(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mDayCount;
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView dayName;
        final TextView dayNumber;
        final TextView count;

        DayHolder(@NonNull View itemView) {
            super(itemView);
            dayName = itemView.findViewById(R.id.day_name);
            dayNumber = itemView.findViewById(R.id.day_number);
            count = itemView.findViewById(R.id.day_count);
        }
    }
}
