package com.velvitia.face.paste.util

import com.velvitia.face.paste.fragment.AnimState

/**
 * The matrix animation state of the cut and result views (target matrix, start time, duration)
 * is fragment.AnimState; this is its name in the views.
 */
typealias MoveAnimation = AnimState
