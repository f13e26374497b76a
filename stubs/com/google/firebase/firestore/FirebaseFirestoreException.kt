// Stand-in for Firestore's exception: a message and a status code.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { ABORTED, UNAUTHENTICATED }
}
