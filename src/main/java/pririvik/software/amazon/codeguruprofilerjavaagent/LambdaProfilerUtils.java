/*
 * Reads profiler settings for a Lambda function from environment variables and uses them to build
 * a pausable profiler. attemptToCreateProfiler resolves the profiling group name and region, then
 * passes them, the heap-summary flag, the Lambda context and the shared environment reader to the
 * ProfilerWithPause builder. Name and region each come from the profiling group ARN first, then
 * from their own variable, then from a Lambda-derived fallback, and each override or fallback is
 * logged. Every lookup goes through one static EnvironmentReader, which setEnv can replace for all
 * later calls.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.jvmagent.ProfilingArguments;
import pririvik.software.amazon.codeguruprofilerjavaagent.utils.ext.StringUtils;

import java.util.logging.Logger;

public final class LambdaProfilerUtils {

    private final static Logger LOG = Logger.getLogger(LambdaProfilerUtils.class.getName());
    public static final String AWS_LAMBDA_FUNCTION_NAME_ENV_VAR_KEY = "AWS_LAMBDA_FUNCTION_NAME";
    private final static String LAMBDA_EXECUTION_REGION = "AWS_REGION";
    /**
     * An ARN split on colons yields arn, partition, service, region, so the region is element 3.
     */
    private final static int REGION_INDEX_IN_PROFILING_GROUP_ARN = 3;
    private final static String PROFILING_GROUP_NAME_SEPARATOR = "/";

    /**
     * Shared by every lookup here and handed to each profiler built; swapping it with setEnv
     * changes the source for all later reads.
     */
    private static EnvironmentReader environmentReader = new EnvironmentReader();

    private LambdaProfilerUtils() {
    }

    /**
     * Creates a pausable profiler using the profiling group name and region read from the environment variables.
     */
    static ProfilerWithPause attemptToCreateProfiler(final Context context) {
        // Both values are resolved eagerly, so the fallback log messages appear even before the
        // builder runs.
        final String profilingGroupName = getProfilingGroupName();
        // Region.of receives whatever getProfilingGroupRegion returns, including the AWS_REGION
        // fallback.
        final Region profilingGroupRegion = Region.of(getProfilingGroupRegion());

        LOG.info(String.format(
                "CodeGuru profiling group: %s in AWS region: %s will be used for profiling your lambda function",
                profilingGroupName, profilingGroupRegion));

        return new ProfilerWithPause.Builder()
                .profilingGroupName(profilingGroupName)
                .awsRegionToReportTo(profilingGroupRegion)
                .context(context)
                .withHeapSummary(isHeapSummaryEnabled())
                .environmentReader(environmentReader)
                .build();
    }

    /**
     * Unset or blank means enabled; any other text is parsed by Boolean.parseBoolean, so only a
     * case-insensitive "true" keeps it on and a value such as "yes" or "1" turns profiling off.
     */
    public static boolean isProfilerEnabled() {
        final String envValue = getEnv().get(ProfilingArguments.PROFILER_ENABLED.getEnvironmentVariableName());
        if (StringUtils.isNotBlank(envValue)) {
            return Boolean.parseBoolean(envValue);
        }
        return true;
    }

    /**
     * Opposite default to isProfilerEnabled: unset or blank means off. The boxed result is never
     * null because both paths return a parsed or literal value.
     */
    static Boolean isHeapSummaryEnabled() {
        final String envValue = getEnv().get(ProfilingArguments.HEAP_SUMMARY_ENABLED.getEnvironmentVariableName());
        if (StringUtils.isNotBlank(envValue)) {
            return Boolean.parseBoolean(envValue);
        }
        return false;
    }

    private static EnvironmentReader getEnv() {
        return environmentReader;
    }

    static void setEnv(final EnvironmentReader newEnvironmentReader) {
        environmentReader = newEnvironmentReader;
    }

    /**
     * Precedence is ARN region, then the explicit region variable, then AWS_REGION. For example,
     * an ARN of "arn:aws:codeguru-profiler:eu-west-1:acct:profilingGroup/orders" gives "eu-west-1"
     * even when the region variable holds something else.
     */
    static String getProfilingGroupRegion() {
        String profilingGroupRegion = getEnv().get(ProfilingArguments.REGION.getEnvironmentVariableName());
        final String profilingGroupArn =
                getEnv().get(ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName());
        if (StringUtils.isNotBlank(profilingGroupArn)) {
            final String[] parts = profilingGroupArn.split(":");
            // Guards both a short ARN such as "arn:aws" (fewer than four parts) and an empty
            // region field such as "arn:aws:svc::x", which fall to the malformed branch.
            if (parts.length > REGION_INDEX_IN_PROFILING_GROUP_ARN && !parts[REGION_INDEX_IN_PROFILING_GROUP_ARN]
                    .isEmpty()) {
                if (StringUtils.isNotBlank(profilingGroupRegion)) {
                    LOG.info(String.format(
                            "Both %s and %s environment variable were found. Profiling group region from the profiling group ARN will be used to profile your lambda function.",
                            ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName(),
                            ProfilingArguments.REGION.getEnvironmentVariableName()));
                }
                profilingGroupRegion = parts[REGION_INDEX_IN_PROFILING_GROUP_ARN];
            } else {
                // The region variable value read above is kept, so a bad ARN still lets the
                // explicit region apply.
                LOG.info("Malformed or no profiling group arn specified in environment variable " +
                        ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName());
            }
        }
        // Reached when neither the ARN nor the region variable gave a non-blank value, including
        // when the variable holds only whitespace.
        if (StringUtils.isBlank(profilingGroupRegion)) {
            profilingGroupRegion = getEnv().get(LAMBDA_EXECUTION_REGION);
            LOG.info(String.format(
                    "Profiling group region was not found and the AWS region in which Lambda function is being executed will be used. "
                            + "If you need to change this, please specify profiling group region either by setting the %s or %s as a "
                            + "part of your Lambda function's environment variables",
                    ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName(),
                    ProfilingArguments.REGION.getEnvironmentVariableName()));
        }
        return profilingGroupRegion;
    }

    /**
     * Precedence is the text after the last "/" in the ARN, then the name variable, then a name
     * built from the Lambda function name. The ARN example above yields "orders".
     */
    static String getProfilingGroupName() {
        String profilingGroupName =
                getEnv().get(ProfilingArguments.PROFILING_GROUP_NAME.getEnvironmentVariableName());
        final String profilingGroupArn =
                getEnv().get(ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName());
        if (StringUtils.isNotBlank(profilingGroupArn)) {
            final String profilingGroupFromArn = StringUtils
                    .substringAfterLast(profilingGroupArn, PROFILING_GROUP_NAME_SEPARATOR);
            // A blank tail after the last slash counts as malformed, so the name variable is kept
            // instead.
            if (StringUtils.isNotBlank(profilingGroupFromArn)) {
                if (StringUtils.isNotBlank(profilingGroupName)) {
                    LOG.info(String.format(
                            "Both %s and %s environment variable were found. Profiling group name from the profiling group ARN will be used to profile your lambda function.",
                            ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName(),
                            ProfilingArguments.PROFILING_GROUP_NAME.getEnvironmentVariableName()));
                }
                profilingGroupName = profilingGroupFromArn;
            } else {
                LOG.info("Malformed or no profiling group arn specified in environment variable " +
                        ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName());
            }
        }
        if (StringUtils.isBlank(profilingGroupName)) {
            LOG.info(String.format(
                    "Profiling group name was not found. Using default profiling group name." +
                            "If you want to use a particular profiling group name, please do so by specifying" +
                            "profiling group name either by setting the %s or %s as a part of your" +
                            "Lambda function's environment variables",
                    ProfilingArguments.PROFILING_GROUP_ARN.getEnvironmentVariableName(),
                    ProfilingArguments.PROFILING_GROUP_NAME.getEnvironmentVariableName()));
            final String lambdaFunctionName = getEnv().get(AWS_LAMBDA_FUNCTION_NAME_ENV_VAR_KEY);
            // For a function named "checkout" the resulting name is "aws-lambda-checkout".
            profilingGroupName = String.format("aws-lambda-%s", lambdaFunctionName);
        }
        return profilingGroupName;
    }

}
