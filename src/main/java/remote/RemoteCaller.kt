/*
 * Holds one AuthCredentialsProvider as a public field for its users to read.
 */
package remote

import auth.AuthCredentialsProvider

class RemoteCaller(@JvmField val credentialsProvider: AuthCredentialsProvider)
