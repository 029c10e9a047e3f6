/*
 * Shows the layout_guide_mail_detail_more tip next to a target view passed in by the caller, under
 * a dimmed overlay. Its show takes no visibility listener, and none is registered here. The guide
 * closes through the inflated img_sure button, which calls dismiss on the stored Guide. The
 * highlight uses graph style 1 with a padding of -19 on every side.
 */
package cn.lormerel.ares.framework.ui.guide.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.guideview.Component;
import cn.lormerel.ares.framework.view.guideview.Guide;
import cn.lormerel.ares.framework.view.guideview.GuideBuilder;

public class MailDetailMoreGuide implements Component
{

    /**
     * Null until show runs, and dismiss checks for that, so calling dismiss early does nothing.
     */
    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.layout_guide_mail_detail_more,null);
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
        return 2;
    }

    @Override
    public int getFitPosition()
    {
        return 48;
    }

    @Override
    public int getXOffset()
    {
        return -30;
    }

    @Override
    public int getYOffset()
    {
        return -25;


    }

    public void show(Activity activity, View targetView)
    {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetGraphStyle(1)
                .setHighTargetPaddingTop(-19)
                .setHighTargetPaddingBottom(-19)
                .setHighTargetPaddingRight(-19)
                .setHighTargetPaddingLeft(-19)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        // Added after all styling calls. This object supplies the tip view and the placement
        // values from its getters.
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
