/*
 * Splits the guide's lifecycle in two: createGuideView builds and stores a Guide that highlights a
 * view found by id, and show later displays it on an activity. show and dismiss both do nothing
 * until createGuideView has run, because each checks the stored Guide for null. The tip comes from
 * layout_guide_mail_list_head, and its img_sure button calls dismiss. The highlight corner and all
 * paddings are set to zero.
 */
package cn.lormerel.ares.framework.ui.guide.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.guideview.Component;
import cn.lormerel.ares.framework.view.guideview.Guide;
import cn.lormerel.ares.framework.view.guideview.GuideBuilder;

public class MailListHeadGuide implements Component
{

    private Guide guide;

    @Override
    public View getView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.layout_guide_mail_list_head,null);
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
        return 3;
    }

    @Override
    public int getFitPosition()
    {
        return 32;
    }

    @Override
    public int getXOffset()
    {
        return 10;
    }

    @Override
    public int getYOffset()
    {
        return 85;
    }

    /**
     * Can be called again to rebuild. The new Guide replaces the old reference, so show and
     * dismiss act only on the latest one.
     */
    public void createGuideView(int targetViewId)
    {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetViewId(targetViewId)
                .setAlpha(150)
                .setHighTargetGraphStyle(1)
                .setHighTargetCorner(0)
                .setHighTargetPaddingTop(0)
                .setHighTargetPaddingBottom(0)
                .setHighTargetPaddingRight(0)
                .setHighTargetPaddingLeft(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setAutoDismiss(false);
        builder.addComponent(this);

        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(true);
    }

    public void show(Activity activity)
    {
        // Guards against show being called before createGuideView.
        if (guide!=null)
        {
            guide.show(activity);
        }
    }
    public void dismiss()
    {
        if (guide!=null)
        {
            guide.dismiss();
        }
    }
}
