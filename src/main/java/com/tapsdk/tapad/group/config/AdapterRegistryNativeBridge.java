/*
 * Wraps the Core's adapter registry calls. begin sends every network Fact and receives a session
 * handle plus the first command batch; the caller then reports each lifecycle outcome through
 * apply and finishes with close, or drops the session with abort. Each reply is parsed into a
 * CommandBatch of counts, a terminal flag and per-network commands. A non-success status from
 * begin, apply or close is thrown as RegistryException with that status.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Java side of the shared native AdapterRegistry: a session owns the adapters' state transitions
 * and answers each step with a batch of commands.
 */
final class AdapterRegistryNativeBridge {
    private AdapterRegistryNativeBridge() {
    }

    static Session begin(List<Fact> facts) throws RegistryException {
        JSONArray array = new JSONArray();
        for (Fact fact : facts) {
            array.put(fact.toJson());
        }
        // A failed begin throws before any Session exists, so there is nothing to abort.
        JSONObject output = run("adapter_registry_begin", MediationRuntimeCoreBridge.json("facts", array));
        // A reply without a session handle gives handle 0.
        return new Session(output.optLong("session"), CommandBatch.parse(output));
    }

    private static JSONObject run(String op, JSONObject input) throws RegistryException {
        MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.call(op, input);
        // The Core's status is carried in the exception, so callers can tell failures apart.
        if (!result.isSuccess()) {
            throw new RegistryException(result.status);
        }
        return result.output;
    }

    static final class Session {
        private final long handle;
        /**
         * These are the commands from the begin reply; later commands come only from what apply
         * and close return.
         */
        final CommandBatch initialCommands;

        Session(long handle, CommandBatch initialCommands) {
            this.handle = handle;
            this.initialCommands = initialCommands;
        }

        CommandBatch apply(int lifecycleToken, boolean success) throws RegistryException {
            return CommandBatch.parse(run("adapter_registry_apply", MediationRuntimeCoreBridge.json(
                    "session", handle, "lifecycle_token", lifecycleToken, "success", success)));
        }

        CommandBatch close() throws RegistryException {
            return CommandBatch.parse(run("adapter_registry_close",
                    MediationRuntimeCoreBridge.json("session", handle)));
        }

        void abort() {
            // Unlike the other steps, abort ignores the reply and throws nothing, so it can run on
            // an error path.
            MediationRuntimeCoreBridge.call("adapter_registry_abort", MediationRuntimeCoreBridge.json("session", handle));
        }
    }

    static final class CommandBatch {
        int readyCount;
        int failedCount;
        int unavailableCount;
        boolean terminal;
        /**
         * The default is an empty list, so a batch never holds null commands; parse always
         * installs its own list.
         */
        List<Command> commands = Collections.emptyList();

        static CommandBatch parse(JSONObject output) {
            CommandBatch batch = new CommandBatch();
            // Missing counts read as 0, and a missing terminal flag reads as false.
            batch.readyCount = output.optInt("ready");
            batch.failedCount = output.optInt("failed");
            batch.unavailableCount = output.optInt("unavailable");
            batch.terminal = output.optBoolean("terminal");
            JSONArray array = output.optJSONArray("commands");
            List<Command> commands = new ArrayList<>();
            // With no commands array the loop does not run, and the batch has an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                Command command = new Command();
                // An absent network id reads as -1, while the other fields default to 0 or false.
                command.networkId = json.optInt("network_id", -1);
                command.command = json.optInt("command");
                command.reason = json.optInt("reason");
                command.lifecycleToken = json.optInt("lifecycle_token");
                command.partnerVersionAdvisory = json.optBoolean("partner_version_advisory");
                commands.add(command);
            }
            batch.commands = commands;
            return batch;
        }
    }

    static final class Command {
        int networkId;
        int command;
        int reason;
        int lifecycleToken;
        boolean partnerVersionAdvisory;

        boolean hasPartnerVersionAdvisory() {
            return partnerVersionAdvisory;
        }
    }

    /** What the registry knows of one network before it starts: presence, platform and versions. */
    static final class Fact {
        /**
         * These fields are filled by Capability.toRegistryFact from the detected holder facts.
         */
        int networkId;
        boolean available;
        boolean platformSupported;
        boolean baseset;
        String sdkVersion;
        String pinnedPartnerVersion;
        String actualPartnerVersion;
        int partnerVersionRule;
        int adapterVersionRule;
        int capabilityMask;

        JSONObject toJson() {
            // Arguments alternate key and value, and the keys use the Core's snake_case names.
            return MediationRuntimeCoreBridge.json("network_id", networkId, "available", available,
                    "platform_supported", platformSupported, "baseset", baseset, "sdk_version", sdkVersion,
                    "pinned_partner_version", pinnedPartnerVersion,
                    "actual_partner_version", actualPartnerVersion,
                    "partner_version_rule", partnerVersionRule, "adapter_version_rule", adapterVersionRule,
                    "capability_mask", capabilityMask);
        }
    }

    static final class RegistryException extends Exception {
        final int status;

        RegistryException(int status) {
            // For status 3 the message reads "adapter registry status 3".
            super("adapter registry status " + status);
            this.status = status;
        }
    }
}
