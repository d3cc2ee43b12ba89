// Stand-in for the image loader's builder, known here only by its obfuscated name.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
	/** decode format */
	public a_2 g;
}
