/*
 * Builds MaterialDialog dialogs for an Activity through one lazily created shared helper: confirm
 * prompts, a network-error prompt, progress, list, single-choice, input and custom-view dialogs.
 * Most methods call show() and return the live dialog. The progress and custom-view methods
 * instead return an unshown MaterialDialog.Builder, so the caller can add settings and must call
 * show() or build() itself. Button callbacks go straight to the builder, so each caller's callback
 * runs when its button is pressed.
 */
package cn.lormerel.ares.framework.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.view.View;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.DividerListItemDecoration;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class DialogHelper {
    /**
     * Created on the first getInstance call and then reused. The helper holds no other state, so
     * each method's result depends only on its arguments.
     */
    private static DialogHelper instance;
    public static DialogHelper getInstance(){
        if(instance == null){
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * Shows a fixed tips dialog built from string resources. The message is the title and subtitle
     * strings joined with a full-width comma and ending in "!". Touching outside also cancels it.
     */
    public void showNoConnectedDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_tips)
                .content(activity.getString(R.string.item_net_err_title) + "，" + activity.getString(R.string.item_net_err_subtitle) + "!")
                .positiveText(activity.getString(R.string.item_net_err_button))
                .negativeText(activity.getString(R.string.dialog_cancel))
                .canceledOnTouchOutside(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The positive button passes the same activity to
                        // NetUtil.showSystemSettingView.
                        NetUtil.showSystemSettingView(activity);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // cancel() closes the dialog the same way a touch outside does.
                        dialog.cancel();
                    }
                })
                .show();
    }

    /***
     *
     * @param activity
     * @param dialogTitle  对话框标题
     * @param dialogContent  显示的提示内容
     * @param sureLabel  确定按钮显示字段
     * @param cancleLabel 取消按钮显示字段
     */

    public MaterialDialog showDialog(Activity activity,String dialogTitle, String dialogContent,String sureLabel,String cancleLabel,MaterialDialog.SingleButtonCallback callbackPositive,
                                     MaterialDialog.SingleButtonCallback callbackNegative){
        // Delegates with isCanceledOnTouchOutside fixed to true; that fixed value is the only
        // difference from the next overload.
        return showDialog(activity,dialogTitle,dialogContent,sureLabel,cancleLabel,true,callbackPositive,callbackNegative);
    }

    /**
     * 自定義是否点击其他位置取消当前dialog
     * @param activity
     * @param dialogTitle
     * @param dialogContent
     * @param sureLabel
     * @param cancleLabel
     * @param isCanceledOnTouchOutside
     * @param callbackPositive
     * @param callbackNegative
     * @return
     */
    public MaterialDialog showDialog(Activity activity,String dialogTitle, String dialogContent,String sureLabel,String cancleLabel,boolean isCanceledOnTouchOutside,MaterialDialog.SingleButtonCallback callbackPositive,
                                     MaterialDialog.SingleButtonCallback callbackNegative){
        // The positive button carries sureLabel and the negative button carries cancelLabel. The
        // dialog is shown before returning, so the caller gets a live dialog it can dismiss later.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .content(dialogContent)
                .positiveText(sureLabel)
                .negativeText(cancleLabel)
                .canceledOnTouchOutside(isCanceledOnTouchOutside)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative).show();
    }

    /***
     *
     * @param activity
     * @param dialogTitle  对话框标题
     * @param dialogContent  显示的提示内容
     * @param leftLabel  左边按钮
     * @param sureLabel  确定按钮显示字段
     * @param cancleLabel 取消按钮显示字段
     */
    public MaterialDialog showDialog(Activity activity,String dialogTitle, String dialogContent,String leftLabel,String sureLabel,String cancleLabel,boolean isCanceledOnTouchOutside,MaterialDialog.SingleButtonCallback callbackLeftPositive,MaterialDialog.SingleButtonCallback callbackPositive,
                                     MaterialDialog.SingleButtonCallback callbackNegative){
        // Adds a third, neutral button from leftLabel, wired to callbackLeftPositive; the
        // parameter names call it left. Positive and negative keep the same mapping as the other
        // overloads.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .content(dialogContent)
                .positiveText(sureLabel)
                .negativeText(cancleLabel)
                .canceledOnTouchOutside(isCanceledOnTouchOutside)
                .onNeutral(callbackLeftPositive)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative)
                .neutralText(leftLabel).show();
    }

    /**
     * 自定義單個選項的dialog
     * @param activity
     * @param dialogTitle
     * @param dialogContent
     * @param sureLabel
     * @param isCanceledOnTouchOutside
     * @param callbackPositive
     * @return
     */
    public MaterialDialog showDialog(Activity activity,String dialogTitle, String dialogContent,String sureLabel,boolean isCanceledOnTouchOutside,MaterialDialog.SingleButtonCallback callbackPositive){
        // No negative button is set. The dialog offers only the positive button, plus an outside
        // touch when isCanceledOnTouchOutside is true.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .content(dialogContent)
                .positiveText(sureLabel)
                .canceledOnTouchOutside(isCanceledOnTouchOutside)
                .onPositive(callbackPositive)
                .show();
    }

    /***
     *
     * @param context 一定要是activity的引用
     * @param content 显示的内容
     * @return
     */
    public MaterialDialog.Builder getMaterialProgressDialogBuilder(Context context,String content,boolean isHorizontal){
        // progress(true, 0) makes the bar indeterminate, so the max of 0 has no effect.
        // isHorizontal chooses the horizontal rather than the circular indeterminate style.
        return new MaterialDialog.Builder(context)
                .content(content)
                .progress(true,0)
                .progressIndeterminateStyle(isHorizontal);
    }

    /**
     * 显示一个列表菜单选择
     *
     * @param activity
     */
    public void showListMenuDialog(Activity activity, CharSequence[] mItems, MaterialDialog.ListCallback menuClickCallback) {
        // Items are centred and drawn in the black colour resource. menuClickCallback receives the
        // tapped position and text.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.items(mItems);
        builder.itemsCallback(menuClickCallback);
        builder.itemsGravity(GravityEnum.CENTER);
        builder.itemsColor(activity.getResources().getColor(R.color.black));
        MaterialDialog dialog = builder.show();

        // 添加 Item 间隔线（竖向列表），最后一项不显示
        DividerListItemDecoration itemDecoration = new DividerListItemDecoration(activity, 1);
        itemDecoration.setShowLastItemDecoration(false);
        // The divider is attached to the dialog returned by show(), whose RecyclerView holds the
        // items.
        dialog.getRecyclerView().addItemDecoration(itemDecoration);
    }

    /***
     * 显示一个带输入框的对话框
     * @param activity
     * @param isOutoDismiss  对话框是否自动消失
     * @param dialogTitle  对话框标题
     * @param dialogContent  对话框提示内容
     * @param sureLabel  确定按钮显示字段
     * @param cancleLabel  取消按钮显示字段
     * @param inputType 输入类型
     * @param inputHint 输入框hint
     * @param inputPrefill  预设值
     * @param inputCallback  输入回调
     * @param callbackPositive 确定回调
     * @param callbackNegative 取消回调
     * @return
     */
    public MaterialDialog showInputDialog(Activity activity, boolean isOutoDismiss, String dialogTitle, String dialogContent, String sureLabel, String cancleLabel, int inputType, String inputHint, String inputPrefill, MaterialDialog.InputCallback inputCallback,
                                          MaterialDialog.SingleButtonCallback callbackPositive,
                                          MaterialDialog.SingleButtonCallback callbackNegative) {
        // With isOutoDismiss false, button presses leave the dialog open, so callbackPositive can
        // check the input and dismiss the dialog itself. Touching outside still cancels it,
        // because canceledOnTouchOutside is fixed to true. inputType takes an
        // android.text.InputType value, and inputCallback receives the entered text.
        return new MaterialDialog.Builder(activity)
                .autoDismiss(isOutoDismiss)
                .title(dialogTitle)
                .content(dialogContent)
                .inputType(inputType)
                .input(inputHint, inputPrefill, inputCallback)
                .positiveText(sureLabel)
                .negativeText(cancleLabel)
                .canceledOnTouchOutside(true)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative)
                .show();
    }

    /***
     *
     * @param activity
     * @param dialogTitle  对话框标题
     * @param dialogContent  显示的提示内容
     * @param positiveText  确定按钮显示字段
     */
    public MaterialDialog showDialog(Activity activity,String dialogTitle, Spanned dialogContent,String positiveText){
        // Takes Spanned content, so styled text keeps its formatting. Only a positive button is
        // set.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .content(dialogContent)
                .positiveText(positiveText)
                .show();
    }

    /**获取自定义布局的对话框**/
    public MaterialDialog.Builder getCustomViewDialog(Activity activity, int customView, String dialogTitle){
        // The second customView argument wraps the inflated layout in a scroll view. Outside
        // touches do not cancel the dialog, and buttons are left for the caller to add.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .canceledOnTouchOutside(false)
                .customView(customView, true);
    }

    /**获取自定义布局的对话框**/
    public MaterialDialog.Builder getCustomViewDialog(Activity activity, View customView, String dialogTitle,String sureLabel,String cancleLabel,
                                                      MaterialDialog.SingleButtonCallback callbackPositive,
                                                      MaterialDialog.SingleButtonCallback callbackNegative){
        // Like the layout overload, but takes an already built View. The caller can then read that
        // view's widgets inside the callbacks through its own reference.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .canceledOnTouchOutside(false)
                .customView(customView, true)
                .positiveText(sureLabel)
                .negativeText(cancleLabel)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative);
    }

    /**获取单选列表的对话框**/
    public MaterialDialog getSingleChoiceListDialogs(Activity activity, int selectedIndex,CharSequence[] mItemsString, String dialogTitle,String neutralText,String positiveText,
                                                     MaterialDialog.ListCallbackSingleChoice listCallbackSingleChoice,MaterialDialog.SingleButtonCallback callbackPositive){
        // selectedIndex preselects an item, and -1 selects none. alwaysCallSingleChoiceCallback
        // makes listCallbackSingleChoice run on every item tap, not only when the positive button
        // is pressed. Its true return lets the radio button become checked. The neutral button has
        // no callback here.
        return new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .items(mItemsString)
                .itemsCallbackSingleChoice(selectedIndex, listCallbackSingleChoice)
                .neutralText(neutralText)
                .positiveText(positiveText)
                .onPositive(callbackPositive)
                .alwaysCallSingleChoiceCallback()
                .show();
    }
}
