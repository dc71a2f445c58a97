/*
 * Message entity mapped to JSON with Gson: every field carries @Expose, and the multi-word ones
 * map to snake_case keys such as notice_type and sender_email. It adds a notice kind, a target id,
 * sender details, title and body text, and two Calendar times for reading and deletion to
 * BaseEntity. The class only holds these values and has no logic beyond getters, setters and
 * toString.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.model.enums.NoticeType;

import java.util.Calendar;

/**
 * 消息类
 * 
 */
public class Notice extends BaseEntity {

    private static final long serialVersionUID = -643630397494389693L;

    @Expose @SerializedName("notice_type") private NoticeType noticeType;
    @Expose @SerializedName("target_id") private String targetId;
    @Expose @SerializedName("repeat_no") private String repeatNo;
    @Expose private String comment;
    /**
     * This is a primitive boolean, so it reads false rather than null when the JSON has no
     * force_popup key.
     */
    @Expose @SerializedName("force_popup") private boolean forcePopup;
    @Expose private String result;
    @Expose private String sender;
    @Expose @SerializedName("sender_email") private String senderEmail;
    @Expose @SerializedName("sender_nickname") private String senderNickname;
    @Expose private String title;
    @Expose private String body;
    /**
     * These are Calendar values rather than flags, and both stay null until they are set.
     */
    @Expose private Calendar read;
    @Expose private Calendar deleted;

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(NoticeType noticeType) {
        this.noticeType = noticeType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getRepeatNo() {
        return repeatNo;
    }

    public void setRepeatNo(String repeatNo) {
        this.repeatNo = repeatNo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public boolean isForcePopup() {
        return forcePopup;
    }

    public void setForcePopup(boolean forcePopup) {
        this.forcePopup = forcePopup;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Calendar getRead() {
        return read;
    }

    public void setRead(Calendar read) {
        this.read = read;
    }

    public Calendar getDeleted() {
        return deleted;
    }

    public void setDeleted(Calendar deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Prints only this class's own fields, so the inherited BaseEntity fields do not appear,
        // unlike in Goal's toString.
        return "Notice [noticeType=" + noticeType + ", targetId=" + targetId
                + ", repeatNo=" + repeatNo + ", comment=" + comment
                + ", forcePopup=" + forcePopup + ", result=" + result
                + ", sender=" + sender + ", senderEmail=" + senderEmail
                + ", senderNickname=" + senderNickname + ", title=" + title
                + ", body=" + body + ", read=" + read + ", deleted=" + deleted
                + "]";
    }
    
}
