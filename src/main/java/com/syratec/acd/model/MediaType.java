/*
 * Maps media type ids from the shared text library onto this module's ACD media type codes.
 */
package com.syratec.acd.model;

public class MediaType
{

	public static final int MEDIA_TYPE_CHAT = 1;
	public static final int MEDIA_TYPE_EMAIL = 2;
	public static final int MEDIA_TYPE_SOCIAL = 3;
	public static final int MEDIA_TYPE_ONLINE_WORKITEM = 4;
	public static final int MEDIA_TYPE_OFFLINE_WORKITEM = 5;
	public static final int MEDIA_TYPE_CASE = 6;
	public static final int MEDIA_TYPE_SMS = 7;

	/**
	 * Private so the class is used only for its constants and static method.
	 */
	private MediaType()
	{

	}

	/**
	 * Chat, email and case map directly; any other type whose id is below CHAT's id becomes
	 * social, and everything else yields -1.
	 */
	public static int getACDMediaType(int type)
	{
		int mediaType = -1;

		switch (com.syratec.text.common.MediaType.getMediaTypeFromInt(type))
		{
			case CHAT:
				mediaType = MEDIA_TYPE_CHAT;
				break;
			case EMAIL:
				mediaType = MEDIA_TYPE_EMAIL;
				break;
			case CASE:
				mediaType = MEDIA_TYPE_CASE;
				break;

			default:
				// types below chat are social media types
				if (type < com.syratec.text.common.MediaType.CHAT.getId())
					mediaType = MEDIA_TYPE_SOCIAL;
				break;
		}

		return mediaType;
	}
}
