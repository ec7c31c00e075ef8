/*
 * Holds one place from the server and can travel between Android components as a Parcelable. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, so any added or
 * moved field must change both methods at the same position. Only is_favorite can change after
 * construction, through its setter.
 */
package com.telvavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点（吃、住、玩），字段名即服务器JSON的键
 */
public class ServerPoisInfo implements Parcelable {
	private String id = "";
	private String name = "";
	private String subtitle = "";
	private float star;
	/** eat、stay、play */
	private String category = "";
	private String address = "";
	/** ""表示没有电话 */
	private String phone_num = "";
	private String description = "";
	/** "1"已收藏，"0"未收藏 */
	private String is_favorite = "";
	private List<String> img_urls = new ArrayList<String>();
	/** 预订渠道 */
	private List<Channel> channels;
	/** ""表示没有推荐 */
	private String link = "";
	private String link_name = "";
	private String price = "";
	private String lat = "";
	private String lon = "";
	private String comments_count = "";
	private String updated_at = "";

	/**
	 * Booking channel; its three fields are written and read as three strings per channel in the
	 * parcel.
	 */
	public static class Channel {
		public String id;
		public String channel_name;
		public String url;

		public String getUrl() {
			return url;
		}
	}

	public ServerPoisInfo() {
	}

	/**
	 * Mirrors writeToParcel step by step; reading one value out of order shifts every later field.
	 */
	protected ServerPoisInfo(Parcel in) {
		id = in.readString();
		name = in.readString();
		subtitle = in.readString();
		star = in.readFloat();
		category = in.readString();
		address = in.readString();
		phone_num = in.readString();
		description = in.readString();
		is_favorite = in.readString();
		// A null list written by writeStringList comes back null here, not empty.
		img_urls = in.createStringArrayList();
		// A count of -1 leaves channels null and 0 gives an empty list; a count of 2, for example,
		// reads six strings, id, channel_name and url for each channel.
		int count = in.readInt();
		if (count >= 0) {
			channels = new ArrayList<Channel>();
			for (int i = 0; i < count; i++) {
				Channel channel = new Channel();
				channel.id = in.readString();
				channel.channel_name = in.readString();
				channel.url = in.readString();
				channels.add(channel);
			}
		}
		link = in.readString();
		link_name = in.readString();
		price = in.readString();
		lat = in.readString();
		lon = in.readString();
		comments_count = in.readString();
		updated_at = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(subtitle);
		dest.writeFloat(star);
		dest.writeString(category);
		dest.writeString(address);
		dest.writeString(phone_num);
		dest.writeString(description);
		dest.writeString(is_favorite);
		// Writes the size and then each string, or -1 for a null list.
		dest.writeStringList(img_urls);
		// -1 keeps a missing channel list apart from an empty one.
		dest.writeInt(channels == null ? -1 : channels.size());
		if (channels != null) {
			for (Channel channel : channels) {
				dest.writeString(channel.id);
				dest.writeString(channel.channel_name);
				dest.writeString(channel.url);
			}
		}
		dest.writeString(link);
		dest.writeString(link_name);
		dest.writeString(price);
		dest.writeString(lat);
		dest.writeString(lon);
		dest.writeString(comments_count);
		dest.writeString(updated_at);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so this returns 0.
		return 0;
	}

	/**
	 * Parcelable requires this public static CREATOR; the framework calls it to rebuild single
	 * instances and arrays.
	 */
	public static final Creator<ServerPoisInfo> CREATOR = new Creator<ServerPoisInfo>() {
		@Override
		public ServerPoisInfo createFromParcel(Parcel in) {
			return new ServerPoisInfo(in);
		}

		@Override
		public ServerPoisInfo[] newArray(int size) {
			return new ServerPoisInfo[size];
		}
	};

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public float getStar() {
		return star;
	}

	public String getCategory() {
		return category;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone_num() {
		return phone_num;
	}

	public String getDescription() {
		return description;
	}

	public String getIs_favorite() {
		return is_favorite;
	}

	/**
	 * Takes the "1"/"0" form the field uses, so a caller can update the favourite state in place.
	 */
	public void setIs_favorite(String is_favorite) {
		this.is_favorite = is_favorite;
	}

	public List<String> getImg_urls() {
		return img_urls;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public String getLink() {
		return link;
	}

	public String getLink_name() {
		return link_name;
	}

	public String getPrice() {
		return price;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getComments_count() {
		return comments_count;
	}
}
