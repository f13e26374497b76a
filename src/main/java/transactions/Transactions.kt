package transactions

import model.DocumentRecord
import model.RecordVersion

// A transaction's reads: the version each key had when it was first read.
class PendingTransaction {
    @JvmField val readVersions = HashMap<String, RecordVersion>()
}

// The documents a query currently matches.
class SnapshotView(@JvmField val documents: List<DocumentRecord>)
