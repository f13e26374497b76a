// Stand-in for the Firestore client (not served here): the instance that references, queries and
// snapshots belong to.
package com.google.firebase.firestore

class FirebaseFirestore
