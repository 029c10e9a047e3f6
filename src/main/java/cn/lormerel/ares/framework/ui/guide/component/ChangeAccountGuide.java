/*
 * Shows a guide overlay that highlights a view passed in by the caller and places the
 * layout_guide_accout_change tip beside it. show configures a GuideBuilder with fixed styling,
 * registers this object as its component, and stores the created Guide in a field. The img_sure
 * button in the inflated tip calls dismiss, which closes that stored Guide. Placement comes from
 * the four constant getters, which the guide reads through the Component interface.
 */
package cn.lormerel.ares.framework.ui.guide.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.guideview.Component;
import cn.lormerel.ares.framework.view.guideview.Guide;
import cn.lormerel.ares.framework.view.guideview.GuideBuilder;

public class ChangeAccountGuide implements Component
{

    /**
     * Set by each call to show and null until then, so dismiss does nothing before the first show.
     */
    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.layout_guide_accout_change,null);
        view.findViewById(R.id.img_sure).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public int getAnchor()
    {
        return 4;
    }

    @Override
    public int getFitPosition()
    {
        return 32;
    }

    @Override
    public int getXOffset()
    {
        return 0;
    }

    @Override
    public int getYOffset()
    {
        return 10;
    }

    public void show(Activity activity, View targetView,GuideBuilder.OnVisibilityChangedListener onVisibilityChangedListener)
    {
        GuideBuilder builder = new GuideBuilder();
        // Auto-dismiss and outside touches are off, so the img_sure button is what closes the
        // guide.
        builder.setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetGraphStyle(0)
                 .setHighTargetCorner(20)
                .setHighTargetPaddingTop(-4)
                .setHighTargetPaddingBottom(-4)
                .setHighTargetPaddingRight(6)
                 .setHighTargetPaddingLeft(6)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        builder.setOnVisibilityChangedListener(onVisibilityChangedListener);
        builder.addComponent(this);

        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(true);
        guide.show(activity);
    }
    public void dismiss()
    {
        if (guide!=null)
        {
            guide.dismiss();
        }
    }
}
