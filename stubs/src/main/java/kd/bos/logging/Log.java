// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
}
