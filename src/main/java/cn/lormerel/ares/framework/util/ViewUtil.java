/*
 * Applies a shared list setup to RecyclerViews: a divider with 10dp side margins, a vertical
 * linear layout, fixed size and the default item animator. The ViewGroup overload unwraps an
 * EasyRecyclerView to its inner list, and a separate helper turns on the pull-to-refresh spinner.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.DividerListItemDecoration;

import com.jude.easyrecyclerview.EasyRecyclerView;

public class ViewUtil {
    public static void setRecyclerView(Context context,RecyclerView recyclerView){
        DividerListItemDecoration dividerItemDecoration = new DividerListItemDecoration(context,1);
        dividerItemDecoration.setMarginLeftDP(10);
        dividerItemDecoration.setMarginRightDP(10);
        // Each call adds another decoration, so calling this twice on one list draws doubled
        // dividers.
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Any other ViewGroup type is left untouched.
     */
    public static void setRecyclerView(Context context,ViewGroup viewGroup){
        if (viewGroup instanceof RecyclerView) {
            setRecyclerView(context,(RecyclerView)viewGroup);
        }else if (viewGroup instanceof EasyRecyclerView) {
            EasyRecyclerView easyRecyclerView = (EasyRecyclerView)viewGroup;
            RecyclerView recyclerView = easyRecyclerView.getRecyclerView();
            setRecyclerView(context, recyclerView);
        }
    }

    /**
     * Shows the refresh spinner at once and sets its four cycling colors.
     */
    public static void setRecyclerViewCanRefresh(EasyRecyclerView easyRecyclerView){
        easyRecyclerView.setRefreshing(true);
        easyRecyclerView.setRefreshingColorResources(android.R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
    }

    /**
     * Null text is shown as an empty string.
     */
    public static void setTextView(TextView textView,String text){
        text = text == null ? "" : text;
        textView.setText(text);

    }
}
