package com.rendavio;

public class Constants {

	// Avatar drawables; profile_image_id from the server and SelectAvatarActivity's position index it.
	public static final int[] avatars = {
		R.drawable.avatar_0, R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
		R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6, R.drawable.avatar_7,
		R.drawable.avatar_8, R.drawable.avatar_9 };
}
