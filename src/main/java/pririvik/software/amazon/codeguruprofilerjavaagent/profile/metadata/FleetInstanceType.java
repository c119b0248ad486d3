/*
 * Kinds of host that a FleetInfo reports through getFleetInstanceType, plus Unknown.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

public enum FleetInstanceType {
    AWSEC2Instance,
    AWSFargateTask,
    AWSLambda,
    Unknown
}
