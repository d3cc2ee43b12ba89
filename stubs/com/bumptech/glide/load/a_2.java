// Stand-in for the image loader's decode format, known here only by its obfuscated name.
package com.bumptech.glide.load;

public enum a_2 {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
