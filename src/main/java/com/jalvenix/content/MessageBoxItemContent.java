/*
 * Represents one message box entry and makes it Parcelable so it can travel through an Intent or
 * Bundle. writeToParcel and readFromParcel must list the fields in the same order, and the nested
 * params object is written with its own Parcelable code. Only fields declared here are carried.
 * need_cache4android and params have no default and may be null, while getType and getLiveroom_id
 * return "" for null.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageBoxItemContent extends BaseContent implements Parcelable {
    private String to_nickname = "";
    private String to_user_id = "";
    private String to_avatar = "";
    private String from_nickname = "";
    private String from_user_id = "";
    private String from_avatar = "";
    private String type = "";
    private String isnew = "";
    private String content = "";
    private MessageBoxItemContentParam params;
    private String created = "";
    private String created_microtime = "";
    private String need_push = "";
    private String need_cache4android;
    private String id = "";
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsnew() {
        return isnew;
    }

    public void setIsnew(String isnew) {
        this.isnew = isnew;
    }

    public String getTo_nickname() {
        return to_nickname;
    }

    public void setTo_nickname(String to_nickname) {
        this.to_nickname = to_nickname;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getTo_avatar() {
        return to_avatar;
    }

    public void setTo_avatar(String to_avatar) {
        this.to_avatar = to_avatar;
    }

    public String getFrom_nickname() {
        return from_nickname;
    }

    public void setFrom_nickname(String from_nickname) {
        this.from_nickname = from_nickname;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getFrom_avatar() {
        return from_avatar;
    }

    public void setFrom_avatar(String from_avatar) {
        this.from_avatar = from_avatar;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MessageBoxItemContentParam getParams() {
        return params;
    }

    public void setParams(MessageBoxItemContentParam params) {
        this.params = params;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated_microtime() {
        return created_microtime;
    }

    public void setCreated_microtime(String created_microtime) {
        this.created_microtime = created_microtime;
    }

    public String getNeed_push() {
        return need_push;
    }

    public void setNeed_push(String need_push) {
        this.need_push = need_push;
    }

    public String getNeed_cache4android() {
        return need_cache4android;
    }

    public void setNeed_cache4android(String need_cache4android) {
        this.need_cache4android = need_cache4android;
    }
    
    /**
     * Extra parameters of an entry; its own write and read both handle liveroom_id before plugin.
     */
    public static class MessageBoxItemContentParam implements Parcelable
    {
        private String liveroom_id = "";
        private String plugin = "";

        public String getLiveroom_id()
        {
            return liveroom_id == null ? "" : liveroom_id;
        }

        public void setLiveroom_id(String liveroom_id)
        {
            this.liveroom_id = liveroom_id;
        }

        /**
         * Zero because the parcel holds no file descriptors.
         */
        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The order here must match readFromParcel below: liveroom_id first, then plugin.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(liveroom_id);
            dest.writeString(plugin);
        }
        
        /**
         * Android finds this field by the name CREATOR when unparceling the nested object, which
         * readParcelable in the outer class relies on.
         */
        public static final Parcelable.Creator<MessageBoxItemContentParam> CREATOR = new Creator<MessageBoxItemContentParam>()
        {
            public MessageBoxItemContentParam createFromParcel(Parcel source)
            {
                return readFromParcel(source);
            }
            
            public MessageBoxItemContentParam[] newArray(int size)
            {
                return new MessageBoxItemContentParam[size];
            }
        };
        
        private static MessageBoxItemContentParam readFromParcel(Parcel source)
        {
            MessageBoxItemContentParam param = new MessageBoxItemContentParam();
            param.setLiveroom_id(source.readString());
            param.setPlugin(source.readString());
            return param;
        }

        public void setPlugin(String plugin) {
            this.plugin = plugin;
        }

        public String getPlugin() {
            return plugin;
        }
    }

    /**
     * Zero because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Fifteen values are written in a fixed order that readFromParcel repeats exactly. A new field
     * must be added at the same position in both, or every later value shifts into the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(to_nickname);
        dest.writeString(to_user_id);
        dest.writeString(to_avatar);
        dest.writeString(from_nickname);
        dest.writeString(from_user_id);
        dest.writeString(from_avatar);
        dest.writeString(type);
        dest.writeString(isnew);
        dest.writeString(content);
        // Writes the class name before the fields; a null params is written as null and read back
        // as null.
        dest.writeParcelable(params, 0);
        dest.writeString(created);
        dest.writeString(created_microtime);
        dest.writeString(need_push);
        dest.writeString(need_cache4android);
    }
    
    /**
     * Public, static and named CREATOR so Android can rebuild entries from a parcel, including
     * arrays through newArray.
     */
    public static final Parcelable.Creator<MessageBoxItemContent> CREATOR = new Creator<MessageBoxItemContent>()
    {
        public MessageBoxItemContent createFromParcel(Parcel source)
        {
            return readFromParcel(source);
        }
        
        public MessageBoxItemContent[] newArray(int size)
        {
            return new MessageBoxItemContent[size];
        }
    };
    
    /**
     * Builds a fresh entry and fills it in write order; inherited fields, if any, keep their
     * defaults.
     */
    private static MessageBoxItemContent readFromParcel(Parcel source)
    {
        MessageBoxItemContent box = new MessageBoxItemContent();
        box.setId(source.readString());
        box.setTo_nickname(source.readString());
        box.setTo_user_id(source.readString());
        box.setTo_avatar(source.readString());
        box.setFrom_nickname(source.readString());
        box.setFrom_user_id(source.readString());
        box.setFrom_avatar(source.readString());
        box.setType(source.readString());
        box.setIsnew(source.readString());
        box.setContent(source.readString());
        // The nested type's class loader is passed so its CREATOR can be found by name; the cast
        // relies on the parcel holding that type at this position.
        box.setParams((MessageBoxItemContentParam)source.readParcelable(MessageBoxItemContentParam.class.getClassLoader()));
        box.setCreated(source.readString());
        box.setCreated_microtime(source.readString());
        box.setNeed_push(source.readString());
        box.setNeed_cache4android(source.readString());
        return box;
    }

}
