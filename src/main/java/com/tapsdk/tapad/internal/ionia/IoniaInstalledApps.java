/*
 * Decodes the module's installed-app output into an immutable Result with a status and a package
 * list; any decode failure collapses into an empty UNAVAILABLE result rather than an exception.
 */
package com.tapsdk.tapad.internal.ionia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installed-app listing produced by the security module (command 29): a u32 count followed by
 * that many package names.
 */
public final class IoniaInstalledApps {

    public enum Status { OK, DENIED, UNAVAILABLE }

    public interface Callback {
        void onResult(Result result);
    }

    public static final class Result {
        public final Status status;
        public final List<String> packages;

        Result(Status status, List<String> packages) {
            this.status = status;
            this.packages = Collections.unmodifiableList(packages);
        }
    }

    private IoniaInstalledApps() {
    }

    static Result empty(Status status) {
        return new Result(status, Collections.emptyList());
    }

    /** An empty or malformed module output is UNAVAILABLE. */
    static Result decode(byte[] moduleOutput) {
        if (moduleOutput == null || moduleOutput.length == 0) return empty(Status.UNAVAILABLE);
        try {
            Codec.Reader reader = new Codec.Reader(moduleOutput);
            long count = reader.readU32();
            List<String> packages = new ArrayList<>();
            // The count is used only as a loop bound; a count larger than the strings present ends
            // in the reader's truncation exception, caught below, so a partial list is never
            // returned.
            for (long i = 0; i < count; i++) packages.add(reader.readStr());
            return new Result(Status.OK, packages);
        } catch (RuntimeException e) {
            return empty(Status.UNAVAILABLE);
        }
    }
}
