/*
 * Checks the two ViewUtil set-up calls on an EasyRecyclerView built in code. setRecyclerView gives
 * the inner RecyclerView a LinearLayoutManager and exactly one item decoration.
 * setRecyclerViewCanRefresh leaves the list refreshing.
 */
package cn.lormerel.ares.framework.util;

import android.app.Application;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jude.easyrecyclerview.EasyRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The notice list's set-up: a pull-to-refresh list gets its inner list laid out and starts refreshing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilTest {

    @Test
    public void refreshableListIsSetUpThroughItsInnerRecyclerView() {
        Application context = RuntimeEnvironment.getApplication();
        EasyRecyclerView list = new EasyRecyclerView(context, null);

        ViewUtil.setRecyclerView(context, list);
        ViewUtil.setRecyclerViewCanRefresh(list);

        RecyclerView inner = list.getRecyclerView();
        assertTrue(inner.getLayoutManager() instanceof LinearLayoutManager);
        // A count of one means the set-up adds a single decoration to a new list.
        assertEquals(1, inner.getItemDecorationCount());
        // The refreshing state is read from the SwipeRefreshLayout that directly wraps the inner
        // RecyclerView.
        assertTrue(((SwipeRefreshLayout) inner.getParent()).isRefreshing());
    }
}
