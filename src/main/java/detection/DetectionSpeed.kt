package detection

// NORMAL scans one frame at a time and drops frames that arrive meanwhile; UNRESTRICTED scans all.
enum class DetectionSpeed { NORMAL, UNRESTRICTED }
