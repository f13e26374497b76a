package appcheck

// What the App Check component provides; DefaultAppCheck is the implementation.
interface AppCheckSource
