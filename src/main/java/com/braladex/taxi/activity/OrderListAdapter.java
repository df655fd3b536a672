/*
 * Builds the rows of the order board, shown as a one-column list or a multi-column grid of
 * counters, from TaxiApplication.orderState. rebuild writes rows into items in a fixed sequence
 * through addRow, which reuses existing OrderItem objects by index. It then trims leftover rows
 * and pads the end with empty cells up to a multiple of the column count. getView binds each row
 * through bindRow and colours it by its highlighted flag. getItem returns the row's data: an
 * OrderSection for fixed rows and the RouteData for zone rows.
 */
package com.braladex.taxi.activity;

import app.core.RouteData;
import app.core.TaxiApplication;
import app.download.ThemeHelper;
import com.braladex.taxi.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

public class OrderListAdapter extends BaseAdapter {

    /**
     * Разделы списка
     */
    enum OrderSection {
        /**
         * These values are stored in OrderItem.data for the fixed rows; None marks the empty
         * padding cells.
         */
        None,
        Region,
        All,
        Near,
        Interurban,
        Preorder,
        MyPreorder,
        Current,
        NotInit,
        Free
    }

    /**
     * True when there is one column. It selects the list layout and solid backgrounds instead of
     * bordered grid cells.
     */
    public final boolean compact;
    /**
     * Column count. rebuild uses it as a divisor when padding, so it must be positive.
     */
    final int mode;

    final Activity activity;
    final ArrayList<OrderItem> items = new ArrayList<OrderItem>();

    /**
     * Конструктор
     *
     * @param con - контекст, должен на самом деле быть Activity
     * @param m   - число колонок, при 1 используется компактный список
     */
    public OrderListAdapter(Context con, int m) {
        // The cast throws ClassCastException if the context is not an Activity; getView needs the
        // activity's layout inflater.
        activity = (Activity) con;
        mode = m;
        compact = (m == 1);
    }

    /**
     * Adds the "current orders" header, and outside compact mode "my preorders" too. Compact mode
     * skips both when there are no driver orders; grid mode skips them only when orders and myPreorderCount
     * are both zero. Returns the next free index.
     */
    private int addSectionHeaders(int i) {
        boolean ordersZero = TaxiApplication.orderState.driverOrders.size() == 0;
        boolean myPreordersZero = (TaxiApplication.orderState.myPreorderCount == 0);

        if (compact && ordersZero) {
            return i;
        }
        if (!compact && ordersZero && myPreordersZero) {
            return i;
        }

        OrderItem oi;
        // With one order, total is -1, so the header shows no number. With several, total carries
        // the count: 3 orders put "3" in the separator view. In grid mode with no orders but some
        // preorders, the else branch runs and shows "0", unhighlighted.
        if (TaxiApplication.orderState.driverOrders.size() == 1) {
            oi = addRow(i++, -1, -1, "Текущий заказ", OrderSection.Current);
        } else {
            oi = addRow(i++, -1, TaxiApplication.orderState.driverOrders.size(), "Текущие заказы", OrderSection.Current);
        }
        oi.highlighted = !ordersZero;

        if (!compact) {
            oi = addRow(i++, -1, TaxiApplication.orderState.myPreorderCount, " Мои предзаказы", OrderSection.MyPreorder);
            oi.highlighted = !myPreordersZero;
        }

        return i;
    }

    /**
     * Count and total appear only when count >= 0, as "count : total". For example, count 2 and
     * total 5 show "2", ":", "5". Otherwise only the total appears, in the separator view, and
     * nothing appears when total is also negative. While orderState has a block reason, each
     * number is replaced by "*".
     */
    private void bindRow(OrderViewHolder hvh, OrderItem oi) {
        String c, t, sep;
        hvh.titleView.setText(oi.title);

        setCountVisibility(hvh, (oi.count >= 0));

        t = TaxiApplication.orderState.isBlockReasonEmpty() ? String.valueOf(oi.total) : "*";
        c = TaxiApplication.orderState.isBlockReasonEmpty() ? String.valueOf(oi.count) : "*";
        if (oi.count < 0) {
            hvh.countView.setText("");
            hvh.totalView.setText("");
            if (oi.total < 0) {
                hvh.separatorView.setText("");
            } else {
                hvh.separatorView.setText(t);
            }
        } else {
            hvh.countView.setText(c);
            hvh.totalView.setText(t);
            hvh.separatorView.setText(":");
        }
    }

    private void setCountVisibility(OrderViewHolder hvh, boolean visible) {
        if (visible) {
            hvh.countView.setVisibility(View.VISIBLE);
            hvh.totalView.setVisibility(View.VISIBLE);
        } else {
            hvh.countView.setVisibility(View.GONE);
            hvh.totalView.setVisibility(View.GONE);
        }
    }

    /**
     * Заполняет пунк списка
     *
     * @param i         индекс на значение, если больше чем список значений то значит нужно добавить пустое
     * @param count     количество
     * @param total     количество всего
     * @param title     заголовок строки
     * @param extraData доп информация
     * @return объект пункта списка
     */
    private OrderItem addRow(int i, int count, int total, String title,
                             Object extraData) {
        OrderItem oi;
        // Reusing the item at index i lets rebuild overwrite rows in place; an index past the end
        // appends a new item. highlighted is not touched here, so callers set it themselves.
        if (i >= items.size()) {
            oi = new OrderItem();
            items.add(oi);
        } else {
            oi = items.get(i);
        }
        oi.title = title;
        oi.count = count;
        oi.total = total;
        oi.data = extraData;
        return oi;
    }

    /**
     * Adds one row per group, in getSortedGroups order; a null serviceGroups adds none. The count
     * is the free-item count only when showDriversCount is set, otherwise -1, so bindRow shows
     * just the total. A zone is highlighted when it has any items.
     */
    private int addZoneRows(final int start) {
        int i = start;
        if (TaxiApplication.orderState.serviceGroups == null) {
            return i;
        }

        java.util.List<RouteData> sortedGroups = TaxiApplication.orderState.getSortedGroups();
        for (RouteData r : sortedGroups) {
            OrderItem oi = addRow(i++,
                    TaxiApplication.orderState.showDriversCount ? TaxiApplication.orderState.countFreeItems(r) : -1,
                    TaxiApplication.orderState.countAllItems(r),
                    r.routeName,
                    r);
            oi.highlighted = (TaxiApplication.orderState.countAllItems(r) > 0);
        }
        return i;
    }

    public void rebuild() {
        int i = 0;
        int j = 0;

        // The rows are headers first, then near, compact-only my preorders, all, optional
        // interurban, preorders or unprocessed, then the zones, with preorders after the zones in
        // the other case.
        i = addSectionHeaders(i);

        j = TaxiApplication.orderState.nearOrderCount;
        OrderItem oi = addRow(i++, -1, j, "Ближайшие", OrderSection.Near);
        oi.highlighted = (j > 0);

        // In compact mode the my-preorders row appears here, and only when non-zero. In grid mode
        // addSectionHeaders adds it instead.
        if (compact && (j = TaxiApplication.orderState.myPreorderCount) > 0) { // предзаказы моему водителю
            oi = addRow(i++, -1, j, "Мои предзаказы", OrderSection.MyPreorder);
            oi.highlighted = (j > 0);
        }

        // все заказы
        j = TaxiApplication.orderState.allOrderCount;
        oi = addRow(i++, -1, j, "Все заказы", OrderSection.All);
        oi.highlighted = (j > 0);

        if (TaxiApplication.orderState.showInterurbanOrders) {
            j = TaxiApplication.orderState.interurbanCount;
            oi = addRow(i++, -1, j, "Межгород", OrderSection.Interurban);
            oi.highlighted = (j > 0);
        }

        // The preorders row comes before the zones when activeOrderId equals 75 and after them
        // otherwise, so it appears exactly once.
        if (TaxiApplication.activeOrderId == 75) {
            oi = addRow(i++, -1, TaxiApplication.orderState.preorderCount, "Предзаказы", OrderSection.Preorder);
            oi.highlighted = (TaxiApplication.orderState.preorderCount > 0);
        }

        j = TaxiApplication.orderState.unprocessedCount;
        // The unprocessed row is added only while its count is positive.
        if (j > 0) {
            oi = addRow(i++, -1, j, "Необработанные", OrderSection.NotInit);
            oi.highlighted = (j > 0);
        }

        i = addZoneRows(i);

        if (TaxiApplication.activeOrderId != 75) {
            oi = addRow(i++, -1, TaxiApplication.orderState.preorderCount, "Предзаказы", OrderSection.Preorder);
            oi.highlighted = (TaxiApplication.orderState.preorderCount > 0);
        }

        // чистим хвост от лишнего
        while (i < items.size()) {
            items.remove(i);
        }
        // дополняем пустыми ячейками, чтобы последняя строка была заполнена на все колонки
        while ((i % mode) != 0) {
            addRow(i++, -1, -1, "", OrderSection.None);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).data;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderItem item = items.get(position);
        // пробуем взять готовое View
        OrderViewHolder holder = null;
        // The layout depends on compact. The extra right padding is added only at inflation, so a
        // recycled view does not grow it on each bind.
        if (null == convertView) {
            int res = R.layout.orderGridItem;
            if (compact) {
                res = R.layout.orderListItem;
            }
            convertView = activity.getLayoutInflater().inflate(res, null);
            holder = new OrderViewHolder();
            // Создание holdera
            holder.row = (LinearLayout) convertView.findViewById(R.id.orderItemLayout);
            holder.countView = (TextView) convertView.findViewById(R.id.orderCount);
            holder.separatorView = (TextView) convertView.findViewById(R.id.orderSeparator);
            holder.totalView = (TextView) convertView.findViewById(R.id.orderTotal);
            holder.titleView = (TextView) convertView.findViewById(R.id.orderTitle);
            convertView.setTag(holder);
            if (!compact) {
                holder.titleView.setPadding(holder.titleView.getPaddingLeft(), holder.titleView.getPaddingTop(),
                        holder.titleView.getPaddingRight() + 8, holder.titleView.getPaddingBottom());
            }
        }
        holder = (OrderViewHolder) convertView.getTag();

        // заполнить данными
        bindRow(holder, item);

        // Highlighted rows use the theme's highlight colour and other rows use colorPrimary.
        int background = ThemeHelper.resolveThemeColor(item.highlighted ? R.attr.highlightColor : android.R.attr.colorPrimary);

        if (compact) {
            holder.row.setBackgroundColor(background);
        } else {
            // фон и границы ячеек
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(background);
            gd.setStroke(1, Color.GRAY);
            gd.setBounds(holder.row.getLeft(), holder.row.getTop(), holder.row.getRight(), holder.row.getBottom());
            holder.row.setBackgroundDrawable(gd);

            holder.titleView.setGravity(Gravity.CENTER);
        }
        return convertView;
    }

    static class OrderItem {
        String title;
        int count;
        int total;
        Object data;
        boolean highlighted;
    }

    static class OrderViewHolder {
        protected LinearLayout row;
        protected TextView countView;
        protected TextView separatorView;
        protected TextView totalView;
        protected TextView titleView;
    }
}
