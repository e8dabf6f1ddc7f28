/*
 * Lets the user choose a photo from the camera, a gallery app or a list of earlier results, sends
 * it to HGalleryActivity for face cropping, and hands the crop on to ProcessActivity. Camera and
 * picker results arrive in their own launchers and go through openGallery, whose result returns to
 * faceResultLauncher; handleCropResult then stores a history row and calls openProcess. faceList
 * is filled from HistoryDatabase rows of TYPE_SAVED and is shared by the adapter and the open,
 * remove and click paths. In cut-face mode the crop is returned to the caller instead of starting
 * ProcessActivity, and savePath survives recreation through the saved state bundle.
 */
package com.velvitia.face.paste

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.lifecycleScope
import com.velvitia.base.util.DialogHelper
import com.velvitia.face.paste.adapter.RecentAdapter
import com.velvitia.face.paste.adapter.RecyclerItemClickListener
import com.velvitia.face.paste.adapter.RecyclerLayoutHelper
import com.velvitia.face.paste.network.IntroConfigParse
import com.velvitia.face.paste.network.NetworkLifecycleScope
import com.velvitia.face.paste.util.FileUtil
import com.velvitia.face.paste.util.GalleryIntentFactory
import com.velvitia.face.paste.util.HistoryDatabase
import com.velvitia.face.paste.util.PrefsManager
import java.io.File

/**
 * Screen listening for its three buttons itself; the permission base class calls back into
 * onPermissionGranted when a request that was deferred is allowed.
 */
@Suppress("DEPRECATION")
class PicSelectActivity : PermissionActivity(), View.OnClickListener {

    /**
     * File URI of the fixed capture file, set again from preferences when the camera returns.
     */
    var cameraUri: Uri? = null
    /**
     * Content URI of the same capture file, the form handed to the camera app.
     */
    var outputUri: Uri? = null
    var recyclerView: RecyclerView? = null

    var savePath: String? = null
    var faceList: ArrayList<String> = ArrayList()
    /**
     * Set from the launching intent in onCreate; changes both openProcess and which paths
     * loadRecent lists.
     */
    var cutFaceMode = false
    var currentFacePath: String? = ""
    /**
     * Set by launchPicker so systemPickerLauncher can tell which launcher should handle the
     * result.
     */
    var useInAppGallery = false

    private fun initViews() {
        findViewById<View>(R.id.btnAlbum).setOnClickListener(this)
        findViewById<View>(R.id.btnCamera).setOnClickListener(this)
        findViewById<View>(R.id.btnSettings).setOnClickListener(this)
        setupRecycler()
    }

    private fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val imgFile = createCameraFile()
        if (imgFile == null) {
            DialogHelper.showMessage(this, 0, R.string.error_cannot_new_file, R.string.info_info)
            return
        }

        // Every capture reuses the one IMG_CAMERA.jpg, so any earlier file there is deleted first.
        FileUtil.deleteFile(imgFile.absolutePath)
        cameraUri = Uri.fromFile(imgFile)
        // The path goes to preferences as well as the field because fields are lost if the
        // activity is recreated while the camera app runs; cameraLauncher reads it back from
        // there.
        PrefsManager(applicationContext).putString(PrefsManager.CAM_LAST_PATH_KEY, cameraUri!!.path)
        // The authority is the package name plus ".provider" and has to match a FileProvider
        // registered for this package, or getUriForFile throws.
        outputUri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            imgFile,
        )
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)

        // Each activity able to handle the capture intent gets read and write access to the
        // content URI, so whichever camera app is picked can write the image.
        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            grantUriPermission(
                packageName,
                outputUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        cameraLauncher.launch(intent)
    }

    // The captured image path is kept in the preferences before the camera app starts
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled capture does nothing; on success the stored path, not the intent data,
            // locates the image.
            val lastPath = PrefsManager(applicationContext).getString(PrefsManager.CAM_LAST_PATH_KEY)
            if (lastPath.isNullOrEmpty()) {
                Toast.makeText(this, "Error(Get image error). Please select a different camera app.", Toast.LENGTH_SHORT).show()
            } else {
                val imgFile = File(lastPath)
                val uri = Uri.fromFile(imgFile)
                cameraUri = uri
                openGallery(uri)
            }
        }
    }

    /**
     * Creates the crop path if needed and opens HGalleryActivity in photo mode on the image; its
     * result comes back through faceResultLauncher.
     */
    private fun openGallery(uri: Uri) {
        ensureSavePath()
        val intent = Intent(this, HGalleryActivity::class.java)
        intent.data = uri
        intent.putExtra(HGalleryActivity.EXTRA_SAVE_PATH, savePath)
        intent.putExtra(HGalleryActivity.EXTRA_START_MODE, HGalleryActivity.START_MODE_PHOTO)
        faceResultLauncher.launch(intent)
    }

    private val systemPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A launch of the in-app gallery delivers its result to faceResultLauncher, so a
            // result arriving here is ignored.
            if (useInAppGallery) {
                return@registerForActivityResult
            }
            // The picked image arrives as the URI in the result intent; a missing URI only shows a
            // toast.
            val data = result.data?.data
            if (data == null) {
                Toast.makeText(this, "Error(Get image error). Please try again", Toast.LENGTH_SHORT).show()
            } else {
                openGallery(data)
            }
        }
    }

    private fun launchPicker() {
        // The factory returns the intent together with whether it targets the in-app gallery,
        // which decides the launcher used below.
        val (intent, inAppGallery) = GalleryIntentFactory.getGalleryIntent(this, true)
        useInAppGallery = inAppGallery
        try {
            // The in-app gallery needs the crop path and reports straight to faceResultLauncher,
            // skipping openGallery.
            if (inAppGallery) {
                ensureSavePath()
                intent.putExtra(HGalleryActivity.EXTRA_SAVE_PATH, savePath)
                faceResultLauncher.launch(intent)
            } else {
                systemPickerLauncher.launch(intent)
            }
        } catch (e: ActivityNotFoundException) {
            val alert = AlertDialog.Builder(
                this,
                2131951629,
            )
            alert.setMessage("No suitable gallery app found. Please set the default gallery.")
            alert.setPositiveButton(android.R.string.ok) { dialog, which -> }
            alert.show()
        }
    }

    // Receives the cropped face data
    private val faceResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            handleCropResult(result.data!!)
        }
    }

    /**
     * Packs the crop data under FacePointActivity's extra keys. In cut-face mode the intent
     * becomes this activity's result for its caller, otherwise it starts ProcessActivity; either
     * way this activity finishes.
     */
    private fun openProcess(
        path: String?,
        dataArray: String?,
        width: Int,
        height: Int,
        extraArray: String?,
    ) {
        val intent = Intent(this@PicSelectActivity, ProcessActivity::class.java)
        intent.putExtra(FacePointActivity.EXTRA_RESULT_PATH, path)
        intent.putExtra(FacePointActivity.EXTRA_DATA_ARRAY, dataArray)
        intent.putExtra(FacePointActivity.EXTRA_WIDTH, width)
        intent.putExtra(FacePointActivity.EXTRA_HEIGHT, height)
        intent.putExtra(FacePointActivity.EXTRA_AUX_ARRAY, extraArray)

        if (cutFaceMode) {
            setResult(Activity.RESULT_OK, intent)
        } else {
            startActivity(intent)
        }
        finish()
    }

    /**
     * Looks up the saved history row for the path, taking the path, data array, width and height
     * from columns 1, 3, 4 and 5. A usable row opens ProcessActivity with no auxiliary array;
     * otherwise the row and list entry are removed.
     */
    private fun openRecent(item: String) {
        val historyDatabase = HistoryDatabase(applicationContext)
        historyDatabase.open()
        val localHistory = historyDatabase.queryLocalHistory(item, HistoryDatabase.TYPE_SAVED)
        var filePath: String? = null
        var arrayData: String? = null
        var resultWidth = 0
        var resultHeight = 0
        if (localHistory.moveToFirst()) {
            localHistory.getLong(0)
            filePath = localHistory.getString(1) // file path
            localHistory.getLong(2)
            arrayData = localHistory.getString(3) // data array
            resultWidth = localHistory.getInt(4)
            resultHeight = localHistory.getInt(5)
        }
        localHistory.close()
        historyDatabase.close()

        // check file exists
        var exists = filePath != null && arrayData != null
        // The file is checked only when both strings were read; a row with a path but a null data
        // array counts as removed.
        if (exists) {
            exists = File(filePath!!).exists()
        }

        if (!exists) {
            DialogHelper.showMessage(this, 0, R.string.error_file_removed, R.string.title_warning)
            // delete db
            val historyDb = HistoryDatabase(applicationContext)
            historyDb.open()
            historyDb.deleteLocalHistory(item, HistoryDatabase.TYPE_SAVED)
            historyDb.close()
            faceList.remove(item)
            recyclerView?.adapter?.notifyDataSetChanged()
        } else {
            // Start ProcessActivity
            openProcess(filePath, arrayData, resultWidth, resultHeight, null)
        }
    }

    /**
     * Keeps each path once and moves it to the front. Example: [a, b, c] with c becomes [c, a, b]
     * and returns false; with d it becomes [d, a, b, c] and returns true.
     */
    private fun addRecent(path: String): Boolean {
        val count = faceList.size
        // Returning right after changing the list means the index shift from removeAt never
        // affects the loop.
        for (i in 0 until count) {
            if (faceList[i] == path) {
                val item = faceList.removeAt(i)
                faceList.add(0, item)
                return false
            }
        }
        faceList.add(0, path)
        return true
    }

    /**
     * Creates the crop path only once, so a path restored from saved state in onCreate is kept.
     */
    private fun ensureSavePath() {
        if (savePath == null) {
            savePath = FileUtil.createCropImagePath(this)
        }
    }

    private fun setupRecycler() {
        // Cleared first so calling it again does not repeat entries.
        faceList.clear()
        loadRecent()
        recyclerView = findViewById<RecyclerView>(R.id.face_list)
        recyclerView?.adapter = RecentAdapter(
            this,
            R.layout.list_item_recent,
            R.id.image,
            R.id.button_delete,
            faceList,
        )

        RecyclerLayoutHelper.setupGridLayout(recyclerView!!, windowManager, this, 4)

        recyclerView?.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                recyclerView!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Positions outside faceList, such as -1 from a touch that hit no item,
                        // are ignored.
                        if (position < 0 || position >= faceList.size) {
                            return
                        }
                        val selected = faceList[position]
                        selected ?: return
                        openRecent(selected)
                    }
                    override fun onItemLongClick(view: View?, position: Int) {
                        if (position < 0 || position >= faceList.size) {
                            return
                        }
                        showItemActions(position)
                    }
                },
            ),
        )
    }

    /**
     * The capture always goes to the same name in the app files directory; a null directory throws
     * on the !!.
     */
    private fun createCameraFile(): File? {
        val filepath: String = FileUtil.getAppFilesDir(this)!!.path + File.separator + "IMG_CAMERA.jpg"
        return File(filepath)
    }

    @Suppress("DEPRECATION")
    private fun getPathFromUri(uri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = managedQuery(uri, proj, null, null, null)
        val index: Int = try {
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        } catch (e: Exception) {
            return uri.path
        }
        cursor.moveToFirst()
        return cursor.getString(index)
    }

    /**
     * Walks the saved rows from last to first and puts each at the front, so the list ends in
     * query order. Example: rows A, B, C give [C], then [B, C], then [A, B, C]; a repeated path
     * stays at its earliest row's place.
     */
    private fun loadRecent() {
        val historyDatabase = HistoryDatabase(applicationContext)
        historyDatabase.open()
        val localHistory = historyDatabase.queryLocalHistoryByType(HistoryDatabase.TYPE_SAVED)
        if (localHistory.count == 0) {
            localHistory.close()
            historyDatabase.close()
            return
        }

        localHistory.moveToLast()
        while (!(localHistory.isBeforeFirst)) {
            localHistory.getLong(0)
            val filePath = localHistory.getString(1)
            localHistory.getLong(2)
            localHistory.getString(3) // data array
            localHistory.getInt(4)
            localHistory.getInt(5)

            if (!filePath.isNullOrEmpty()) {
                if (cutFaceMode) {
                    // Only in cut-face mode with a non-empty currentFacePath is that one path left
                    // out; empty paths are never listed.
                    if (currentFacePath?.length ?: 0 > 0) {
                        if (filePath == currentFacePath) {
                            // skip
                        } else {
                            addRecent(filePath)
                        }
                    } else {
                        addRecent(filePath)
                    }
                } else {
                    addRecent(filePath)
                }
            }
            localHistory.moveToPrevious()
        }

        localHistory.close()
        historyDatabase.close()
    }

    /**
     * Deletes the history row before the list entry; since addRecent keeps paths unique, removing
     * by value removes the item at position, which matches notifyItemRemoved.
     */
    private fun removeRecent(position: Int) {
        if (position < 0 || position >= faceList.size) {
            return
        }
        val path = faceList[position]
        // delete from db
        val historyDatabase = HistoryDatabase(applicationContext)
        historyDatabase.open()
        historyDatabase.deleteLocalHistory(path, HistoryDatabase.TYPE_SAVED)
        historyDatabase.close()

        faceList.remove(path)
        recyclerView?.adapter?.notifyItemRemoved(position)
    }

    /**
     * A result lacking the path or data array, or with zero width or height, shows a toast and
     * stores nothing; a complete one is saved as a TYPE_SAVED row and then opened.
     */
    private fun handleCropResult(intent: Intent) {
        val filePath = intent.getStringExtra(FacePointActivity.EXTRA_RESULT_PATH)
        val dataArray = intent.getStringExtra(FacePointActivity.EXTRA_DATA_ARRAY)
        val width = intent.getIntExtra(FacePointActivity.EXTRA_WIDTH, 0)
        val height = intent.getIntExtra(FacePointActivity.EXTRA_HEIGHT, 0)
        val extraArray = intent.getStringExtra(FacePointActivity.EXTRA_AUX_ARRAY)

        if (filePath.isNullOrEmpty() || dataArray.isNullOrEmpty() || width == 0 || height == 0) {
            Toast.makeText(this, "Error: data not found. please select photo again", Toast.LENGTH_SHORT).show()
            return
        }

        // add history
        val hdb = HistoryDatabase(applicationContext)
        hdb.open()
        hdb.insertLocalHistory(
            filePath,
            dataArray,
            width,
            height,
            HistoryDatabase.TYPE_SAVED,
            "",
            true,
        )
        hdb.close()

        // Start ProcessActivity
        openProcess(filePath, dataArray, width, height, extraArray)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCamera -> {
                // When permission is not yet granted the launch is skipped here;
                // onPermissionGranted maps the same request codes to the same launches.
                if (!requestStoragePermissionTracked(REQUEST_CAMERA)) {
                    return
                }
                launchCamera()
            }

            R.id.btnAlbum -> {
                if (!requestStoragePermissionTracked(REQUEST_GALLERY)) {
                    return
                }
                launchPicker()
            }

            R.id.btnSettings -> {
                val settings = Intent(this, SettingsActivity::class.java)
                settings.putExtra(SettingsActivity.startValueKey, 1)
                startActivity(settings)
            }
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
    }

    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            REQUEST_CAMERA -> launchCamera()
            REQUEST_GALLERY -> launchPicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The config fetch runs only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) NetworkLifecycleScope(lifecycleScope, applicationContext, IntroConfigParse(applicationContext, null), "facepaste").execute()
        // From API 34 the screen is locked to its current orientation; older versions are held in
        // portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            @Suppress("DEPRECATION")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_pic_select)

        // These extras are read before initViews because loadRecent, run from setupRecycler,
        // depends on both.
        cutFaceMode = intent.getBooleanExtra(EXTRA_CUT_FACE_MODE, false)
        currentFacePath = intent.getStringExtra(EXTRA_CURRENT_FACE_PATH)

        // Restoring the crop path here keeps ensureSavePath from creating a new one after
        // recreation.
        if (savedInstanceState != null) {
            savePath = savedInstanceState.getString("crop_path")
        }

        ensureSavePath()
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that onCreate reads back.
        outState.putString("crop_path", savePath)
    }

    companion object {
        // load library
        init {
            // Runs once when the class is first loaded; a failed load is only printed and not
            // rethrown, so the activity still starts.
            try {
                System.loadLibrary("native-lib")
            } catch (error: UnsatisfiedLinkError) {
                error.printStackTrace()
            }
        }

        const val EXTRA_SEL_TYPE: String = "sel_type"
        const val SEL_TYPE_SINGLE: Int = 0
        const val SEL_TYPE_MULTI: Int = 1
        const val EXTRA_CUT_FACE_MODE: String = "CutFaceMode"
        const val EXTRA_CURRENT_FACE_PATH: String = "CurrentFacePath"
        /**
         * Request codes passed to requestStoragePermissionTracked and matched again in
         * onPermissionGranted.
         */
        const val REQUEST_CAMERA: Int = 98
        const val REQUEST_GALLERY: Int = 99

        val TAG: String = PicSelectActivity::class.java.simpleName
    }

    /**
     * Skipped while finishing, since a dialog shown on a finishing activity can fail to attach.
     * Only the first action removes the item, and removeRecent checks the saved position again
     * before using it.
     */
    private fun showItemActions(position: Int) {
        if (isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_info)
        builder.setItems(R.array.actions_images) { dialog: DialogInterface?, item: Int ->
            if (item == 0) {
                removeRecent(position)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.create()
        builder.show()
    }
}
