// Stand-in for the cloud SDK's credentials provider; the stand-in service client needs no credentials.
package pririvik.software.amazon.awssdk.auth.credentials;

/**
 * Has no resolveCredentials method, unlike the SDK interface.
 */
public interface AwsCredentialsProvider {
}
