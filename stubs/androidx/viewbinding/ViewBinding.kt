// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: the type that
// the hand-written binding classes share.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
