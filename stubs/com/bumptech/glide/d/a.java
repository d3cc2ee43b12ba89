// Stand-in for the image loader's module interface, known here only by its obfuscated name.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
