/*
 * Stand-in for the controller, which is a device and is not rebuilt here: a small Modbus TCP slave
 * on 127.0.0.1 that holds the tool's register map (ConnectionThread) and does with it what the
 * controller does, so the tool can be tried and tested without the device.
 *
 * Start: ControllerStandIn PORT [--init] [--calibration] [--stop] [--error] [--programming]
 *        [--battery VOLTS] [--temp CELSIUS]
 */
package certa.netgate.stub;

import static certa.netgate.tool.ConnectionThread.*;

import java.net.InetAddress;
import java.time.DateTimeException;
import java.time.LocalDateTime;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ControllerStandIn implements Runnable
	{
	static final double BAD_BATTERY_VOLTS = 2.5;
	static final int[] FACTORY = new int[HREG_COUNT];
	static
		{
		// Each RS485 port: address 1, 9600 baud, 1 stop bit, no parity.
		for(int p = 0; p < 4; p++)
			{
			FACTORY[HREG_RS485 + 4 * p] = 1;
			FACTORY[HREG_RS485 + 4 * p + 1] = 3;
			FACTORY[HREG_RS485 + 4 * p + 2] = 1;
			}
		int[] ethernet = {192, 168, 0, 10, 255, 255, 255, 0, 192, 168, 0, 1, 0x02, 0, 0, 0, 0, 0x01, 502, 0, 0, 0};
		System.arraycopy(ethernet, 0, FACTORY, HREG_ETHERNET, ethernet.length);
		}

	/**
	 * A holding register that the controller acts on as soon as the tool writes it.
	 */
	public class Reg extends SimpleRegister
		{
		Reg(int value) {super(value);}

		public void setValue(byte[] bytes)
			{
			super.setValue(bytes);
			written(this);
			}
		}

	public final Reg[] hregs = new Reg[HREG_COUNT];
	public final SimpleInputRegister[] iregs = new SimpleInputRegister[IREG_COUNT];
	private final ModbusSlave slave;
	private final int flags;
	private final double battery, temp;
	public volatile int starts = 1;
	public volatile String progName = "DEMO";
	public volatile boolean noProgram;
	private LocalDateTime clock = LocalDateTime.now();
	private long clockSet = System.nanoTime();
	private int dowShift;
	private int maxCycle;
	private volatile boolean running = true;

	public ControllerStandIn(int port, String... args) throws ModbusException
		{
		int f = 0;
		double volts = 3.0, celsius = 35.0;
		for(int i = 0; i < args.length; i++)
			{
			switch(args[i])
				{
				case "--init": f |= MODE_INIT; break;
				case "--calibration": f |= MODE_CALIBRATION; break;
				case "--stop": f |= MODE_STOPPED; break;
				case "--error": f |= MODE_FATAL_ERROR; break;
				case "--programming": f |= MODE_PROGRAMMING; break;
				case "--battery": volts = Double.parseDouble(args[++i]); break;
				case "--temp": celsius = Double.parseDouble(args[++i]); break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
				}
			}
		flags = f;
		battery = volts;
		temp = celsius;
		SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
		for(int i = 0; i < HREG_COUNT; i++) image.addRegister(hregs[i] = new Reg(FACTORY[i]));
		for(int i = 0; i < IREG_COUNT; i++) image.addInputRegister(iregs[i] = new SimpleInputRegister(0));
		text(IREG_MODEL, MODEL_LEN, "PLC-4R");
		text(IREG_BASE_MODEL, MODEL_LEN, "IO-BASE");
		text(IREG_FIRMWARE, FIRMWARE_LEN, "2.1");
		text(IREG_BASE_FIRMWARE, FIRMWARE_LEN, "1.4");
		update(0);
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
		slave.addProcessImage(UNIT_ID, image);
		slave.open();
		new Thread(this, "ControllerStandIn").start();
		}

	public static void main(String[] args) throws Exception
		{
		String[] options = new String[args.length - 1];
		System.arraycopy(args, 1, options, 0, options.length);
		new ControllerStandIn(Integer.parseInt(args[0]), options);
		System.out.println("Stand-in controller on 127.0.0.1:" + args[0]);
		}

	public void close()
		{
		running = false;
		ModbusSlaveFactory.close(slave);
		}

	/**
	 * The controller's loop: serves its state and measures its cycle.
	 */
	public void run()
		{
		long start = System.nanoTime();
		while(running)
			{
			try {Thread.sleep(10);}
			catch(InterruptedException e) {}
			long now = System.nanoTime();
			update((int)((now - start) / 1000000));
			start = now;
			}
		}

	/**
	 * A write of the seconds register loads the clock; a write of the command register runs the
	 * command.
	 */
	synchronized void written(Reg r)
		{
		if(r == hregs[HREG_RTC]) loadClock();
		if(r != hregs[HREG_COMMAND]) return;
		int cmd = r.getValue();
		r.setValue(0);
		if(cmd == CMD_CLEAR_MEMORY)
			{
			for(int i = 0; i < HREG_COUNT; i++) hregs[i].setValue(FACTORY[i]);
			}
		if(cmd == CMD_CLEAR_APP)
			{
			noProgram = true;
			progName = "";
			}
		if((cmd == CMD_REBOOT) || (cmd == CMD_CLEAR_MEMORY))
			{
			starts++;
			maxCycle = 0;
			}
		}

	/**
	 * Loads the clock from the seven RTC holding registers; an impossible date is ignored.
	 */
	void loadClock()
		{
		int[] v = new int[7];
		for(int i = 0; i < 7; i++) v[i] = hregs[HREG_RTC + i].getValue();
		try
			{
			clock = LocalDateTime.of(2000 + v[6], v[5], v[4], v[2], v[1], v[0]);
			clockSet = System.nanoTime();
			dowShift = v[3] - clock.getDayOfWeek().getValue();
			}
		catch(DateTimeException e) {}
		}

	synchronized void update(int cycle)
		{
		LocalDateTime now = clock.plusNanos(System.nanoTime() - clockSet);
		int[] rtc = {now.getSecond(), now.getMinute(), now.getHour(),
			Math.floorMod(now.getDayOfWeek().getValue() - 1 + dowShift, 7) + 1,
			now.getDayOfMonth(), now.getMonthValue(), now.getYear() % 100};
		for(int i = 0; i < 7; i++) iregs[IREG_RTC + i].setValue(rtc[i]);
		maxCycle = Math.max(maxCycle, cycle);
		iregs[IREG_MODE].setValue(flags | (noProgram ? MODE_NO_PROGRAM : 0) | (battery < BAD_BATTERY_VOLTS ? MODE_BAD_BATTERY : 0));
		iregs[IREG_LAST_CYCLE].setValue(cycle);
		iregs[IREG_MAX_CYCLE].setValue(maxCycle);
		iregs[IREG_BASE_ERRORS].setValue(0);
		iregs[IREG_STARTS].setValue(starts);
		iregs[IREG_CPU_TEMP].setValue((int)Math.round(temp * 10));
		iregs[IREG_BATTERY].setValue((int)Math.round(battery * 100));
		text(IREG_PROG_NAME, PROG_NAME_LEN, progName);
		}

	void text(int addr, int n, String s)
		{
		for(int i = 0; i < n; i++)
			{
			int hi = 2 * i < s.length() ? s.charAt(2 * i) : 0;
			int lo = 2 * i + 1 < s.length() ? s.charAt(2 * i + 1) : 0;
			iregs[addr + i].setValue((hi << 8) | lo);
			}
		}
	}
