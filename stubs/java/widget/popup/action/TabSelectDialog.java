/*
 * Each addItem appends to entries and to entryViews together, so the entryId a tap reports is that
 * entry's index in entries, counted from 0 in the order added.
 */
package widget.popup.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a quick-action popup: its entries in a row (orientation 0) or column, shown below
 * the anchor view; a tap on an entry closes it and calls the OnTabSelectListener with the entry's
 * position and action id.
 */
public class TabSelectDialog extends PopupWindow {
    public interface OnTabSelectListener {
        void onTabSelected(TabSelectDialog dialog, int entryId, int action);
    }

    public final List<MenuItemEntry> entries = new ArrayList<>();
    final LinearLayout entryViews;
    OnTabSelectListener listener;

    public TabSelectDialog(Context context, int orientation) {
        super(context);
        entryViews = new LinearLayout(context);
        entryViews.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        setContentView(entryViews);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addItem(final MenuItemEntry entry) {
        final int position = entries.size();
        entries.add(entry);
        TextView view = new TextView(entryViews.getContext());
        view.setText(entry.title);
        view.setTextColor(Color.WHITE);
        view.setPadding(20, 0, 20, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onTabSelected(TabSelectDialog.this, position, entry.actionId);
            }
        });
        entryViews.addView(view);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
