/*
 * Paces packet sending by sleeping after each packet until a fixed per-packet time has passed
 * since start().
 */
package com.realsil.sdk.core.transaction;

/**
 * Throttles a packet sender: {@link #start()} before a packet, {@link #block()} after it, and
 * block() sleeps for what is left of the time one packet of {@code maxPacketSize} bytes may take at
 * {@code controlSpeed} kilobytes per second. Disabled, or with a speed of 0 or less, it never
 * sleeps.
 */
public class SpeedControl {
    private final boolean enabled;
    private final long packetNanos;
    private long startNanos;

    public SpeedControl(int maxPacketSize, int controlSpeed, boolean enabled) {
        this.enabled = enabled && controlSpeed > 0;
        // Nanoseconds per packet: 20 bytes at 10 KB/s gives 20 * 10^9 / 10240 = 1953125 ns, about
        // 1.95 ms; the arithmetic is done in long, so it does not overflow.
        this.packetNanos = this.enabled ? maxPacketSize * 1000000000L / (controlSpeed * 1024L) : 0;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void block() {
        if (!enabled) {
            return;
        }
        // Time already spent since start counts against the budget; a packet that took longer
        // causes no sleep.
        long left = packetNanos - (System.nanoTime() - startNanos);
        if (left > 0) {
            try {
                // Split into milliseconds and the remaining nanoseconds, as Thread.sleep takes
                // them: 1953125 ns becomes 1 ms and 953125 ns.
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the sender's loop can see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
