/*
 * Interface pairing a write of an object to a stream with a read back.
 */
package com.flurry.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface by {
    void a(OutputStream out, Object obj) throws IOException;

    Object a(InputStream in) throws IOException;
}
