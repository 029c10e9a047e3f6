/*
 * Provides one empty method per chat controller event, so a listener subclasses it and overrides
 * only the events it handles while the rest stay no-ops. Most operations come as a success and
 * fail pair, some with a start method before them. The events carry a ChatAccount, or a plain
 * Account for account-change, workspace, tab, tracking and workspace-token events. Since no method
 * does anything, an override never has to call super.
 */
package cn.lormerel.ares.chat.callback;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.ChatUserOnlineInfo;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.SingleChat;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is concrete rather than abstract, so a bare instance can serve as a listener that
 * ignores every event.
 */
public class ChatControllerCallBack {

    public void onChangeAccount(Account account){
    }

    /**
     * sendMessageSuccess, sendMessageTimeSuccess and the two sendMessageFail overloads are
     * separate methods, and overriding one leaves the others as no-ops.
     */
    public void sendMessageSuccess(String msgUid){
    }

    public void sendMessageTimeSuccess(String msgUid, long time){
    }

    public void sendMessageFail(String msgUid){
    }

    /**
     * This overload takes the whole ChatMessage instead of its uid. Overriding the String version
     * does not catch calls made to this one, and the reverse also holds.
     */
    public void sendMessageFail(ChatMessage chatMessage){
    }

    public void connectMqttServerSuccess(){
    }

    public void connectMqttServerFailed(){
    }

    public void receiveNewMessage(ChatAccount acc){
    }

    public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage){
    }

    public void loadChatMessageListStart(boolean isShowProgress){
    }

    public void loadChatMessageListSuccess(List<ChatMessage> chatList, boolean isMustCleanData, boolean isShowNoMoreToast) {
    }

    public void loadChatMessageListFailed(){
    }

    public void loadAttachmentStart(String msgUid, ChatAttachmentMsg chatAttachment){
    }

    public void loadAttachmentSuccess(String msgUid, ChatAttachmentMsg chatAttachment){
    }

    public void getAllMessagesCount(int msgCount){
    }

    public void loadAttachmentFailed(String msgUid, ChatAttachmentMsg chatAttachment){
    }

    public void deleteChatMessageByMsgIdSuccess(String msgId){
    }

    public void deleteChatMessageByMsgIdFailed(){
    }

    public void getChatMessageByMsgIdSuccess(ChatMessage chatMessage){
    }

    public void getChatMessageByMsgIdFailed(){
    }

    /**
     * Receives the email and password strings plus a validation flag, while the failure twin
     * carries an error text and the same flag.
     */
    public void doLoginSuccess(String email, String pwd, boolean isValidateSuccess){
    }

    public void doLoginFailed(String errMsg, boolean isValidateSuccess){
    }

    public void listLocalConversationStart(ChatAccount account){
    }

    public void listLocalConversationSuccess(ChatAccount account, List<Conversation> localConversationList){
    }

    public void listLocalConversationFailed(ChatAccount account, String errStr){
    }

    public void listLocalGroupConversationListStart(ChatAccount account){
    }

    public void listLocalGroupConversationListSuccess(ChatAccount account, List<Conversation> localConversationList){
    }

    public void listLocalGroupConversationListFailed(ChatAccount account, String errStr){
    }

    /**
     * One method serves every ChatTypeEnum value, so an override branches on chatType itself.
     */
    public void getReceiverNameSuccess(String receiverId, String userNickname, boolean isGroupDelete, ChatTypeEnum chatType){
    }

    public void delteGroupInfoByMemberSuccess(ChatAccount account, Group group){
    }

    public void kickedOutMemberSuccess(ChatAccount account, Group group){
    }

    public void changeGroupNameSuccess(ChatAccount account, String groupID, String newGroupName){
    }

    public void changeGroupNameFailed(ChatAccount account, Group group, String err){
    }

    public void transferGroupSuccess(ChatAccount account, String groupId, String toAccountEmail){
    }

    public void transferGroupFail(ChatAccount account, String groupId, String toAccountEmail){
    }

    /**
     * Delivers members and the banned list as separate lists, while the fail twin gives only the
     * group id.
     */
    public void getGroupMemberAndBannedListSuccess(ChatAccount account, String groupId, List<GroupMember> groupMembers, List<String> bannedList){
    }

    public void getGroupMemberAndBannedListFail(ChatAccount account, String groupId) {
    }

    public void oaMessageArrived(ChatAccount account){
    }

    public void joinGroupSuccess(ChatAccount account, Group group){
    }

    public void loadLocalGroupSetSuccess(ChatAccount account, Group group){
    }

    public void loadLocalGroupInfoSuccess(ChatAccount account, Group group){
    }

    public void asynloadGroupInfoSuccess(ChatAccount account, Group group) {
    }

    public void asynloadGroupInfoFail(ChatAccount account, String groupUuid){
    }

    /**
     * One pair covers both outcomes of the delete-or-leave operation, told apart only by the
     * GroupCmdEnum passed in.
     */
    public void deleteOrLeaveGroupSuccess(ChatAccount account, GroupCmdEnum msgType){
    }

    public void deleteOrLeaveGroupFail(ChatAccount account, GroupCmdEnum msgType){
    }

    public void deleteGroupMembersSuccess(ChatAccount account, Group group, List<GroupMember> removeGroupMembers){
    }

    public void deleteGroupMembersFail(ChatAccount account, String errStr){
    }

    public void cleanAllChatMessageSuccess(ChatAccount account, String peerId){
    }

    public void cleanAllChatMessageFail(ChatAccount account, String peerId){
    }

    public void loadLocalSingleChatInfoSuccess(ChatAccount account, SingleChat singleChat){
    }

    /**
     * Unlike most events here, it takes two strings and no ChatAccount.
     */
    public void deleteGroupSuccess(String uuid, String groupUid){
    }

    public void addGroupMemberStart(ChatAccount account,Group group){

    }

    public void addGroupMemberSuccess(ChatAccount account, Group group){

    }

    public void addGroupMemberFail(ChatAccount account, Group group){

    }

    public void getConversationTotalUnreadCountSuccess(ChatAccount account, int totalCount){

    }

    public void weiXinShareStart() {

    }

    public void weiXinShareSucceed(String openid_info) {

    }

    public void weiXinShareFailed() {

    }

    public void sendInvitationEmailSuccess(ChatAccount account) {
    }

    public void sendInvitationEmailFailed(ChatAccount account) {
    }

    public void checkIsOAUserSuccess(ChatAccount account) {

    }

    public void checkIsOAUserFailed(ChatAccount account) {
    }

    public void alreadyBindOA(ChatAccount account) {
    }

    public void unBindOA(ChatAccount account) {
    }

    public void loginInOAStart() {
    }

    public void loginInOASucceed(ChatAccount account) {
    }

    public void loginInOAFailed(String errorStr) {
    }

    public void listForwardConversationSuccess(ChatAccount account, List<Conversation> localConversationList){
    }

    public void searchLocalChatMessageFinish(ChatAccount account, List<ChatMessage> chatMessages, String keyword) {
    }

    public void searchConversationSuccess(ChatAccount account, List<Conversation> chatMessages) {
    }

    public void getEisTokenSucceed(ChatAccount account) {
    }

    /**
     * The failure carries a numeric code and a text, while the success twin carries only the
     * account. getWorkspaceTokenFailed has the same shape with an Account.
     */
    public void getEisTokenFailed(int errCode, String errorStr) {
    }

    public void repealChatMessageSuccess(ChatAccount account, String msgId) {
    }

    public void repealChatMessageFailed(ChatAccount account) {
    }

    public void setRemoteStickedStateSuccess(ChatAccount account){

    }

    public void setRemoteStickedStateFailed(ChatAccount account){

    }

    public void setRemoteDeleteStateSuccess(ChatAccount account){

    }

    public void setRemoteDeleteStateFailed(ChatAccount account){

    }

    public void checkWindowsClientLoginedSuccess(ChatAccount account){

    }

    public void checkWindowsClientLoginedFailed(ChatAccount account){

    }

    public void windowsClientState(ChatAccount account) {
    }

    public void getNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
    }

    public void getNotificationStateWhenWinClientLoginedFailed(ChatAccount account) {
    }

    public void setNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
    }

    public void setNotificationStateWhenWinClientLoginedFailed(ChatAccount account) {
    }


    public void getChatGroupByGroupUidSuccess(ChatAccount account, Group group) {
    }

    public void cleanAllChatConversationData(ChatAccount account){

    }

    public void workSpaceChanged(Account account){

    }

    public void adTabVisibleChanged(Account account){

    }

    /**
     * Tracking events take an Account and report failure with an error string.
     */
    public void startTrackSuccess(Account account) {

    }

    public void startTrackFailed(Account account, String errorStr) {

    }

    public void stopTrackSuccess(Account account) {

    }

    public void stopTrackFailed(Account account, String errorStr) {
    }

    public void updataTrackLocationSuccess(Account account) {

    }

    public void updataTrackLocationFailed(Account account, String errorStr) {
    }

    public void getGroupNoticeSuccess(ChatAccount account, Group remoteGroup) {
    }

    public void getEmailInfoSuccess(ChatAccount account, ChatUserOnlineInfo onlineInfo, boolean isUsedLormerel) {
    }

    public void listLocalGroupStart(ChatAccount account) {
    }

    public void listLocalGroupListListSuccess(ChatAccount account, List<Group> groupList) {
    }

    public void listLocalGroupFailed(ChatAccount account) {

    }

    public void getWorkspaceTokenSuccess(Account account, boolean loadUrlWithTS) {

    }

    public void getWorkspaceTokenFailed(Account account, int errCode, String errorStr) {
    }

    public void accountAuthStart(ChatAccount newChatAccount) {

    }

    /**
     * The status arrives as a raw int, and this class defines no named values for it.
     */
    public void accountAuthSuccess(ChatAccount newChatAccount, int accountAuthStatus) {

    }

    public void accountAuthFailed(ChatAccount newChatAccount, String error) {
    }

    public void onGroupBanInfoUpdate(ChatAccount account, Group group){

    }

    /**
     * The ban and unban arrays are passed on both success and failure, so the fail override
     * receives the same arrays as the success one.
     */
    public void banGroupMemberSuccess(ChatAccount account, String groupId, String[] banList, String[] unbanList){

    }

    public void banGroupMemberFail(ChatAccount account, String groupId, String[] banList, String[] unbanList) {

    }

    /**
     * The banGroup and groupSetting events repeat the boolean, and the groupSetting events also
     * repeat the opt string, on failure as well as success.
     */
    public void banGroupSuccess(ChatAccount account, String groupId,  boolean ban){

    }

    public void banGroupFail(ChatAccount account, String groupId, boolean ban) {

    }

    public void groupSettingSuccess(ChatAccount account, String groupId, String opt, boolean ban){

    }

    public void groupSettingFail(ChatAccount account, String groupId, String opt, boolean ban) {

    }

    public void updateAdminSuccess(ChatAccount account, String groupId){

    }

    public void updateAdminFail(ChatAccount account, String groupId) {

    }


    public void onNotifyAdapter(){

    }

    public void onCreateMergeMessageSuccess(ChatMessage message) {

    }

    /**
     * Takes ArrayList rather than List, so an override must declare ArrayList<ChatMessage> to
     * match.
     */
    public void onGetChatHistorySuccess(ArrayList<ChatMessage> messageList) {

    }

    public void onGetChatHistoryFail() {
    }
}
