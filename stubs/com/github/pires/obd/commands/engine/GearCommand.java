// Stand-in: obd-java-api 1.0, the served release, has no gear command. Standard PID 01 A4
// (Transmission Actual Gear): the gear is the high nibble of the second data byte, 0 is neutral.
package com.github.pires.obd.commands.engine;

import com.github.pires.obd.commands.ObdCommand;

public class GearCommand extends ObdCommand {

	private int gear = 0;

	public GearCommand() {
		super("01 A4");
	}

	@Override
	protected void performCalculations() {
		// buffer: 0x41, 0xA4, then the data bytes A and B
		gear = buffer.get(3) >> 4;
	}

	@Override
	public String getFormattedResult() {
		return getCalculatedResult();
	}

	@Override
	public String getCalculatedResult() {
		return String.valueOf(gear);
	}

	@Override
	public String getName() {
		return "Transmission Actual Gear";
	}

	public int getGear() {
		return gear;
	}
}
