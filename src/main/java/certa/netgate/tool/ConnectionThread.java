package certa.netgate.tool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

/**
 * Talks to the controller over Modbus TCP in a thread of its own: sends the queued writes, then
 * reads all registers, then has the frame refresh. Fields and registers change only inside
 * synchronized(this), and no network I/O happens while this monitor is held.
 */
public class ConnectionThread implements Runnable
	{
	// The controller's register map.
	public static final int UNIT_ID = 1;
	// Holding registers
	public static final int HREG_RS485 = 0;			// 16: four ports of address, speed, stop bits, parity
	public static final int HREG_ETHERNET = 16;		// 22: IP, mask, gateway, MAC, Modbus TCP ports
	public static final int HREG_PASSWORDS = 38;	// 3
	public static final int HREG_RTC = 41;			// 7: second, minute, hour, weekday, date, month, year
	public static final int HREG_RTC2 = 48;			// summer time
	public static final int HREG_RTC3 = 49;			// clock calibration, signed
	public static final int HREG_COMMAND = 50;
	public static final int HREG_COUNT = 51;
	public static final int CMD_CLEAR_MEMORY = 1;
	public static final int CMD_CLEAR_APP = 2;
	public static final int CMD_REBOOT = 3;
	// Input registers
	public static final int IREG_RTC = 0;			// 7, the running clock in the order of HREG_RTC
	public static final int IREG_MODE = 7;			// MODE_* bits
	public static final int IREG_LAST_CYCLE = 8;	// ms
	public static final int IREG_MAX_CYCLE = 9;		// ms
	public static final int IREG_BASE_ERRORS = 10;
	public static final int IREG_STARTS = 11;
	public static final int IREG_CPU_TEMP = 12;		// 0.1 °C, signed
	public static final int IREG_BATTERY = 13;		// 0.01 V
	// Text, two characters a register, high byte first
	public static final int IREG_MODEL = 14, MODEL_LEN = 8;
	public static final int IREG_BASE_MODEL = 22;
	public static final int IREG_FIRMWARE = 30, FIRMWARE_LEN = 4;
	public static final int IREG_BASE_FIRMWARE = 34;
	public static final int IREG_PROG_NAME = 38, PROG_NAME_LEN = 8;
	public static final int IREG_COUNT = 46;
	public static final int MODE_INIT = 1, MODE_NO_PROGRAM = 2, MODE_CALIBRATION = 4, MODE_STOPPED = 8,
		MODE_FATAL_ERROR = 16, MODE_PROGRAMMING = 32, MODE_BAD_BATTERY = 64;

	static final int TIMEOUT = 2000;
	static final int POLL_PERIOD = 200;

	public static class Register
		{
		final int addr;
		final boolean signed;
		private boolean good;
		private boolean hex;
		private int value;
		boolean lastUpdate;
		public boolean needWrite;
		public int valueToWrite;

		Register(int addr, boolean signed)
			{
			this.addr = addr;
			this.signed = signed;
			}

		/**
		 * True when the last read succeeded.
		 */
		public boolean isGood() {return good;}
		public int getValue() {return value;}
		public boolean isHex() {return hex;}
		public void setHex(boolean hex) {this.hex = hex;}
		public boolean isWriting() {return needWrite;}
		public int writingValue() {return valueToWrite;}

		/**
		 * Takes the register's value from a read, or marks it not good when the read failed.
		 */
		void read(InputRegister[] regs)
			{
			good = regs != null;
			if(good) value = signed ? regs[addr].toShort() : regs[addr].getValue();
			}
		}

	private final Register[] holding = new Register[HREG_COUNT];
	public final Register[] hregsRS485 = holdingRegs(HREG_RS485, 16, false);
	public final Register[] hregsEthernet = holdingRegs(HREG_ETHERNET, 22, false);
	public final Register[] hregsPasswords = holdingRegs(HREG_PASSWORDS, 3, false);
	public final Register[] hregsRTC = holdingRegs(HREG_RTC, 7, false);
	public final Register[] hregsRTC2 = holdingRegs(HREG_RTC2, 1, false);
	public final Register[] hregsRTC3 = holdingRegs(HREG_RTC3, 1, true);
	private final Register command = holdingRegs(HREG_COMMAND, 1, false)[0];
	public final Register[] iregsRTC = new Register[7];

	public String model = "", baseModel = "", firmware = "", baseFirmware = "", progName = "";
	public boolean modeInit, modeNoProgram, modeCalibration, modeStopped, modeFatalError, modeProgramming;
	public int lastCycle, maxCycle, baseErrors, startsCount;
	public double cpuTemp, batteryVolts;
	public boolean badBattery;
	public int requestsCount, errorsCount;

	private final MainFrame frame;
	private final CommSettingsPanel params;
	private boolean running = true;

	public ConnectionThread(MainFrame frame, CommSettingsPanel params)
		{
		this.frame = frame;
		this.params = params;
		for(int i = 0; i < iregsRTC.length; i++) iregsRTC[i] = new Register(IREG_RTC + i, false);
		new Thread(this, "ConnectionThread").start();
		}

	private Register[] holdingRegs(int addr, int n, boolean signed)
		{
		Register[] res = new Register[n];
		for(int i = 0; i < n; i++) res[i] = holding[addr + i] = new Register(addr + i, signed);
		return res;
		}

	/**
	 * Queues a write; it is sent on the thread's next cycle, after all the others when lastUpdate
	 * is set.
	 */
	public synchronized void writeRegister(Register reg, int value, boolean lastUpdate)
		{
		reg.valueToWrite = value;
		reg.lastUpdate = lastUpdate;
		reg.needWrite = true;
		}

	public void clearMemory()
		{
		writeRegister(command, CMD_CLEAR_MEMORY, true);
		}

	public void clearApp()
		{
		writeRegister(command, CMD_CLEAR_APP, true);
		}

	public void rebootController()
		{
		writeRegister(command, CMD_REBOOT, true);
		}

	/**
	 * Asks the thread to close the link and end; it notifies this monitor when it has.
	 */
	public synchronized void stop()
		{
		running = false;
		}

	public void run()
		{
		ModbusTCPMaster master = null;
		try
			{
			master = new ModbusTCPMaster(params.getHost(), params.getPort(), TIMEOUT, false);
			master.connect();
			}
		catch(Exception e)
			{
			if(master != null) master.disconnect();
			end("Не удалось подключиться к " + params.getDescr() + ": " + e.getMessage());
			return;
			}
		SwingUtilities.invokeLater(new Runnable()
			{public void run()
				{
				frame.endWait();
				frame.connected();
				}
			});
		while(true)
			{
			synchronized(this)
				{
				if(!running) break;
				}
			sendWrites(master);
			poll(master);
			SwingUtilities.invokeLater(new Runnable()
				{public void run()
					{
					frame.updateData();
					}
				});
			synchronized(this)
				{
				if(running)
					{
					try {wait(POLL_PERIOD);}
					catch(InterruptedException e) {}
					}
				}
			}
		master.disconnect();
		end(null);
		}

	/**
	 * Wakes whoever waits on this monitor and hands the end of the link to the frame.
	 */
	private void end(final String message)
		{
		synchronized(this)
			{
			notifyAll();
			}
		SwingUtilities.invokeLater(new Runnable()
			{public void run()
				{
				frame.endWait();
				frame.disconnected(message);
				}
			});
		}

	private interface Request<T>
		{
		T send() throws Exception;
		}

	/**
	 * Null when the request failed; counts requests and errors.
	 */
	private <T> T request(Request<T> r)
		{
		T result = null;
		try {result = r.send();}
		catch(Exception e) {}
		synchronized(this)
			{
			requestsCount++;
			if(result == null) errorsCount++;
			}
		return result;
		}

	private void sendWrites(final ModbusTCPMaster master)
		{
		List<Register> regs = new ArrayList<Register>();
		List<Integer> values = new ArrayList<Integer>();
		synchronized(this)
			{
			for(int pass = 0; pass < 2; pass++)
				{
				for(Register r : holding)
					{
					if(r.needWrite && (r.lastUpdate == (pass == 1)))
						{
						regs.add(r);
						values.add(r.valueToWrite);
						}
					}
				}
			}
		for(int i = 0; i < regs.size(); i++)
			{
			final Register r = regs.get(i);
			final int value = values.get(i);
			request(new Request<Integer>()
				{public Integer send() throws Exception
					{
					return master.writeSingleRegister(UNIT_ID, r.addr, new SimpleRegister(value));
					}
				});
			// A write that failed is counted as an error and not sent again.
			synchronized(this)
				{
				if(r.needWrite && (r.valueToWrite == value)) r.needWrite = false;
				}
			}
		}

	private void poll(final ModbusTCPMaster master)
		{
		InputRegister[] h = request(new Request<InputRegister[]>()
			{public InputRegister[] send() throws Exception
				{
				return master.readMultipleRegisters(UNIT_ID, 0, HREG_COUNT);
				}
			});
		InputRegister[] in = request(new Request<InputRegister[]>()
			{public InputRegister[] send() throws Exception
				{
				return master.readInputRegisters(UNIT_ID, 0, IREG_COUNT);
				}
			});
		synchronized(this)
			{
			for(Register r : holding) r.read(h);
			for(Register r : iregsRTC) r.read(in);
			if(in == null) return;
			int mode = in[IREG_MODE].getValue();
			modeInit = (mode & MODE_INIT) != 0;
			modeNoProgram = (mode & MODE_NO_PROGRAM) != 0;
			modeCalibration = (mode & MODE_CALIBRATION) != 0;
			modeStopped = (mode & MODE_STOPPED) != 0;
			modeFatalError = (mode & MODE_FATAL_ERROR) != 0;
			modeProgramming = (mode & MODE_PROGRAMMING) != 0;
			badBattery = (mode & MODE_BAD_BATTERY) != 0;
			lastCycle = in[IREG_LAST_CYCLE].getValue();
			maxCycle = in[IREG_MAX_CYCLE].getValue();
			baseErrors = in[IREG_BASE_ERRORS].getValue();
			startsCount = in[IREG_STARTS].getValue();
			cpuTemp = in[IREG_CPU_TEMP].toShort() / 10.0;
			batteryVolts = in[IREG_BATTERY].getValue() / 100.0;
			model = text(in, IREG_MODEL, MODEL_LEN);
			baseModel = text(in, IREG_BASE_MODEL, MODEL_LEN);
			firmware = text(in, IREG_FIRMWARE, FIRMWARE_LEN);
			baseFirmware = text(in, IREG_BASE_FIRMWARE, FIRMWARE_LEN);
			progName = text(in, IREG_PROG_NAME, PROG_NAME_LEN);
			}
		}

	private static String text(InputRegister[] in, int addr, int n)
		{
		StringBuilder s = new StringBuilder();
		for(int i = addr; i < addr + n; i++)
			{
			int v = in[i].getValue();
			if((v >> 8) != 0) s.append((char)(v >> 8));
			if((v & 0xFF) != 0) s.append((char)(v & 0xFF));
			}
		return s.toString();
		}
	}
