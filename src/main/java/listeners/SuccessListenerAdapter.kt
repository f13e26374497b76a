package listeners

import com.google.android.gms.tasks.OnSuccessListener

class SuccessListenerAdapter(private val fn: (Any?) -> Unit, private val kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = fn(result)
}
