package com.pelrelix.browser23.stubs

import com.pelrelix.browser23.stubs.backend.SoftwareAndroidKeyStore
import com.pelrelix.browser23.stubs.backend.StandinBackend
import java.security.Security
import org.conscrypt.Conscrypt
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * The host's part, done before Robolectric creates the app's real `App`: the software
 * AndroidKeyStore (what the device gives EncryptedSharedPreferences) and the backend stand-in.
 * Conscrypt goes in first, as Robolectric would put it, so the stand-in serves TLS with it. The
 * stand-in's package stays outside the sandbox: tests and the runner share one server. After each
 * test the process-wide singletons go, as they would with a new process; the Room database stays
 * open (Robolectric's SQLite outlives a test's data dir, and a second open copy would miss table
 * changes), so UI tests empty its tables before they start.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        if (Security.getProvider("Conscrypt") == null) Security.insertProviderAt(Conscrypt.newProvider(), 1)
        SoftwareAndroidKeyStore.installIfMissing()
        StandinBackend.ensureStarted()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.pelrelix.browser23.stubs.backend")
            .build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        StandinBackend.reset()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        fun static(className: String, field: String) =
            loader.loadClass(className).getDeclaredField(field).apply { isAccessible = true }
        static("com.pelrelix.browser23.data.consent.TelemetryConsent", "instance").set(null, null)
        for (f in listOf("sDelegatedInstance", "sDefaultInstance")) static("androidx.work.impl.WorkManagerImpl", f).set(null, null)
        for (shadow in listOf(ShadowGoBackend::class.java, ShadowFirebaseMessaging::class.java)) {
            loader.loadClass(shadow.name).getMethod("reset").invoke(null)
        }
        super.afterTest(method, bootstrappedMethod)
    }
}
