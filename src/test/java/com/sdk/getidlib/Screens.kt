/*
 * Helpers shared by the screen tests: Service serves the verification answers, reset clears the
 * shared repositories, launch builds PhotoDocumentActivity through Robolectric, and screen,
 * answerPermission, idle, idleUntil, jpeg and shown drive and read it. Tests call them in order:
 * reset, then Service.answer if the screen will send photos, then grant and launch, then screen to
 * reach the fragment.
 */
package com.sdk.getidlib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

/** The verification service's stand-in from stubs/, started once; each test writes its answer. */
object Service {
    /**
     * One file for the whole run; answer overwrites it and the server rereads it per request, so
     * each test's answer applies without a restart.
     */
    private val result: File = File.createTempFile("result", ".json")
    /**
     * Lazy, so the process starts only on the first answer; it runs the Java source with the JVM
     * running the tests, readLine blocks until the server prints its port, and the hook ends it
     * when the JVM exits.
     */
    private val url by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/VerificationServiceStub.java", result.path).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine() + "/"
    }

    fun answer(json: String) {
        result.writeText(json)
        // Setting the URL here rather than in reset keeps tests that never call answer from
        // starting the process.
        SetupRepository.serviceUrl = url
    }
}

fun reset(document: String) {
    DocumentTypeRepository.document = document
    DocumentTypeRepository.prefillRequired = false
    DocumentTypeRepository.defaultFrameShape = null
    DocumentTypeRepository.requiredFields = listOf()
    FormRepository.formFields = mapOf()
    // Stored photos would otherwise carry into the next test.
    PhotoRepository.photos.clear()
}

fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

fun launch(gallery: Boolean = false): FragmentActivity = start(gallery).get()

fun start(gallery: Boolean = false): ActivityController<PhotoDocumentActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), PhotoDocumentActivity::class.java)
    // setup() takes the activity through creation to resumed and visible before the test gets it.
    return Robolectric.buildActivity(PhotoDocumentActivity::class.java, intent.putExtra(PhotoDocumentActivity.EXTRA_GALLERY, gallery))
        .setup()
}

/**
 * Unchecked: a type that doesn't match the fragment fails only where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <F : Fragment> FragmentActivity.screen() = supportFragmentManager.findFragmentById(R.id.container) as F

/** Answers the permission request that is on screen. */
fun Activity.answerPermission(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Granting first means checks made from the callback see the permission as held.
    if (granted) grant(*request.requestedPermissions)
    // As the system does before it hands back the answer.
    ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
    // One result per requested permission, all the same.
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done], for work that other threads hand back to it. */
fun idleUntil(done: () -> Boolean) {
    // About five seconds of sleeping in all; done is checked after each idle, so a condition
    // already true returns at once.
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    // A fresh bitmap has zeroed pixels, compressed at quality 90 into memory.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/**
 * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
 */
val View.shown get() = visibility == View.VISIBLE
