// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: a failed command.
package com.telsalix.stub.p4d;

/**
 * A whole-command error: kind {@code request}, {@code access} or {@code connection} with its unique code
 * (1 unknown command, 2 bad arguments, 3 no such object, 4 no such file(s), 5 access denied, 6 password invalid,
 * 7 ticket invalid or expired, 7116 no extensions).
 */
public class P4Exception extends Exception {

	final String kind;
	final int code;

	P4Exception(String kind, int code, String message) {
		super(message);
		this.kind = kind;
		this.code = code;
	}

	static P4Exception request(int code, String message) {
		return new P4Exception("request", code, message);
	}

	static P4Exception access(int code, String message) {
		return new P4Exception("access", code, message);
	}
}
