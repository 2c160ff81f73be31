/*
 * Stand-in for ParcelFileDescriptor.detachFd on the host: Robolectric's own shadow leaves detachFd to
 * the framework code, which reaches Android's libcore (FileDescriptor.getOwnerId$) that the JVM does
 * not have. This shadow (listed in src/test/resources/robolectric.properties) hands over the raw
 * descriptor of the opened file and leaves it open, as detachFd does; whoever took it closes it.
 */
package com.galbelia.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var parcelFd: ParcelFileDescriptor

    @Implementation
    protected fun detachFd(): Int = fd.also {
        // Detached, the descriptor is no longer this object's to close, so its leak guard ends.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(parcelFd, "mGuard"), "close")
    }
}
