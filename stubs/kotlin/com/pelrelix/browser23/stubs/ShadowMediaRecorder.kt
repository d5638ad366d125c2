package com.pelrelix.browser23.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder as RobolectricMediaRecorder

/**
 * STAND-IN for the device's microphone behind MediaRecorder, which this host lacks (listed in
 * robolectric.properties, so it applies to tests and the start alike). Robolectric's own shadow
 * keeps what the app sets (output path, sampling rate); on stop() this one writes what the
 * microphone heard to that path: silence, as 16-bit mono samples, for the time between start()
 * and stop() on the device's clock at the sampling rate the app set.
 */
@Implements(MediaRecorder::class)
class ShadowMediaRecorder : RobolectricMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val samples = (SystemClock.elapsedRealtime() - startedAt) * audioSamplingRate / 1000
        // Writes bare zero-valued samples with no container header, whereas a real MediaRecorder
        // writes the output format the app chose.
        File(outputPath).writeBytes(ByteArray(samples.toInt() * 2))
    }
}
