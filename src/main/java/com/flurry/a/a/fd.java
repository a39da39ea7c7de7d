/*
 * Reads bitmaps for the by interface: a null stream gives null, otherwise
 * BitmapFactory.decodeStream decodes it, which itself returns null when the data is not a
 * decodable image.
 */
package com.flurry.a.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class fd implements by {
	@Override
    public final void a(OutputStream out, Object obj) throws IOException {
        Bitmap bitmap = (Bitmap) obj;
        if (out != null && bitmap != null) {
            throw new UnsupportedOperationException(
                    "Serialization for bitmaps is not yet implemented");
        }
    }

	@Override
    public final Object a(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        return BitmapFactory.decodeStream(in);
    }
}
