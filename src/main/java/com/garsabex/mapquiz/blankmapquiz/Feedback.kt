/*
 * Sends the user's ratings and improvement text to a Firebase Realtime Database record under
 * "feedback", and mirrors the two ratings into MapQuizConfig. The first call that reaches
 * feedbackReference creates a record with push() and fills in device and app details. Later calls
 * in the same process reuse that key, so all answers go into one record. haveRedesignRating reads
 * only the local config, not the database.
 */
package com.garsabex.mapquiz.blankmapquiz

import android.os.Build
import android.provider.Settings

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object Feedback {

    const val FEEDBACK_AWFUL = 1
    const val FEEDBACK_OK = 2
    const val FEEDBACK_GREAT = 3

    /**
     * This is held in memory only, so each new process starts a fresh feedback record.
     */
    private var feedbackKey: String? = null
    private val feedbackReference: DatabaseReference
        get() {
            val db = FirebaseDatabase.getInstance()
            val key = feedbackKey
            return if (key != null) {
                db.getReference("feedback").child(key)
            } else {
                // push() makes a unique child key on the client, and the device details below are
                // written only on this first access.
                val feedbackRef = db.getReference("feedback").push()
                feedbackKey = feedbackRef.key
                val context = MapQuizApplication.getApplication().baseContext
                val map = mutableMapOf<String, Any>()
                Build.VERSION.RELEASE?.let { map["androidver"] = it }
                val model = (Build.MANUFACTURER ?: "[unknown]") + " " + (Build.MODEL ?: "[unknown]")
                map["androidmodel"] = model
                map["androidsdk"] = Build.VERSION.SDK_INT
                map["appver"] = 4001001
                val testLabSetting: String? = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                // The comparison ignores case, and a null setting gives "no".
                map["istestlab"] = if ("true".equals(testLabSetting, true)) {
                    "yes"
                } else {
                    "no"
                }
                feedbackRef.updateChildren(map)
                feedbackRef
            }
        }

    fun submitRating(rating: Int) {
        feedbackReference.child("rating").setValue(rating)
        MapQuizConfig.getInstance().setFeedbackRating(rating)
    }

    fun submitImprovements(improvements: String) {
        feedbackReference.child("improvements").setValue(improvements)
    }

    fun submitRedesignRating(rating: Int) {
        feedbackReference.child("redesignrating").setValue(rating)
        MapQuizConfig.getInstance().feedbackRedesignRating = rating
    }

    fun haveRedesignRating(): Boolean {
        // Any negative stored value counts as no redesign rating yet.
        return MapQuizConfig.getInstance().feedbackRedesignRating >= 0
    }

}
