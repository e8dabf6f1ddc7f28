package com.velvitia.face.paste

import android.app.Activity

/**
 * 저장이 끝난 뒤 진행 표시를 끄고 RESULT_OK 로 액티비티를 종료한다.
 */
internal fun CropActivity.finishAfterSave() {
    // Progress is hidden before finishing; RESULT_OK carries no data Intent.
    setProgressVisible(false)
    setResult(Activity.RESULT_OK)
    finish()
}
