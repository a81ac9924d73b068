/*
 * Stand-in for a PLC with a 3964R/RK512 interface, a device these machines lack; it is not a PLC
 * and knows nothing but what Rk512toPLC sends. Run as: java stubs/SimulatedPlc.java DEVICE
 * on the far end of a serial line (here a pty pair made by socat). It serves until it is ended:
 * 3964R as the passive side, RK512 send ('A') and fetch ('E') of data blocks, and the MPI
 * CPU-select telegram, keeping the bytes per CPU and data block.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimulatedPlc
{
	static final int STX=0x02, DLE=0x10, ETX=0x03, NAK=0x15;
	static final long QVZ=2000;

	static final LinkedBlockingQueue<Integer> in=new LinkedBlockingQueue<Integer>();
	static OutputStream out;

	// bytes of each data block, key "cpu/db"
	static final Map<String,byte[]> memory=new HashMap<String,byte[]>();
	static int cpu=0;

	// the running job, which follow-up telegrams continue
	static int command, db, next, end;

	public static void main(String[] args) throws Exception
	{
		final InputStream is=new FileInputStream(args[0]);
		out=new FileOutputStream(args[0]);
		Thread reader=new Thread()
		{
			public void run()
			{
				try
				{
					for (int b; (b=is.read())>=0; )
						in.put(b);
				}
				catch (Exception e)
				{
				}
				// the line is gone
				System.exit(0);
			}
		};
		reader.setDaemon(true);
		reader.start();
		System.out.println("SimulatedPlc on "+args[0]);

		while (true)
		{
			byte[] telegram=receive();
			if (telegram==null)
				continue;
			try
			{
				send(answer(telegram));
			}
			catch (RuntimeException e)
			{
				System.err.println("SimulatedPlc: no answer to "+Arrays.toString(telegram)+": "+e);
			}
		}
	}

	static int read(long millis) throws InterruptedException
	{
		Integer b=in.poll(millis,TimeUnit.MILLISECONDS);
		return b==null ? -1 : b.intValue();
	}

	static void write(int b) throws Exception
	{
		out.write(b);
		out.flush();
	}

	/** 3964R passive: STX, DLE, data with doubled DLEs, DLE ETX BCC; answers DLE or NAK. */
	static byte[] receive() throws Exception
	{
		if (in.take().intValue()!=STX)
			return null;
		write(DLE);
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		int bcc=0;
		while (true)
		{
			// This stub allows the 2 s QVZ between characters, whereas 3964R gives up on a
			// telegram after the 220 ms character delay time.
			int b=read(QVZ);
			if (b<0)
				return null;
			bcc^=b;
			if (b==DLE)
			{
				b=read(QVZ);
				if (b<0)
					return null;
				bcc^=b;
				if (b==ETX)
					break;
				if (b!=DLE)
					return nak();
			}
			data.write(b);
		}
		if (read(QVZ)!=bcc)
			return nak();
		write(DLE);
		return data.toByteArray();
	}

	/** Lets the rest of a bad telegram pass, then answers NAK. */
	static byte[] nak() throws Exception
	{
		while (read(100)>=0)
			;
		write(NAK);
		return null;
	}

	/** 3964R active: STX, wait for DLE, the data with each DLE doubled, DLE ETX BCC, wait for DLE. */
	static void send(byte[] data) throws Exception
	{
		ByteArrayOutputStream frame=new ByteArrayOutputStream();
		int bcc=0;
		for (byte b : data)
		{
			frame.write(b);
			if (b==DLE)
				frame.write(b);
			else
				bcc^=b&0xFF;
		}
		frame.write(DLE);
		frame.write(ETX);
		frame.write(bcc^DLE^ETX);
		for (int tries=0; tries<3; tries++)
		{
			write(STX);
			if (read(QVZ)!=DLE)
				continue;
			out.write(frame.toByteArray());
			out.flush();
			if (read(QVZ)==DLE)
				return;
		}
	}

	/** RK512: the reaction telegram to a send or fetch telegram. */
	static byte[] answer(byte[] t)
	{
		boolean first=(t[0]&0xFF)!=0xFF;
		int dataStart=4;
		if (first)
		{
			command=t[2];
			db=t[4]&0xFF;
			next=(t[5]&0xFF)*2;
			end=next+(((t[6]&0xFF)<<8)|(t[7]&0xFF))*2;
			dataStart=10;
			// CPU-select: send to DB 0, DW 3, coordination flags FF FF, CPU number as data
			if (command=='A' && db==0 && next==6 && t[8]==-1 && t[9]==-1 && t.length==12)
			{
				cpu=((t[10]&0xFF)<<8)|(t[11]&0xFF);
				return reaction(first,0,0);
			}
		}
		String key=cpu+"/"+db;
		byte[] block=memory.get(key);
		if (command=='A')
		{
			int count=t.length-dataStart;
			if (block==null || block.length<next+count)
			{
				block=block==null ? new byte[next+count] : Arrays.copyOf(block,next+count);
				memory.put(key,block);
			}
			System.arraycopy(t,dataStart,block,next,count);
			next+=count;
			return reaction(first,0,0);
		}
		if (block==null || block.length<end)
			return reaction(first,10,0);
		int count=Math.min(128,end-next);
		byte[] r=reaction(first,0,count);
		System.arraycopy(block,next,r,4,count);
		next+=count;
		return r;
	}

	static byte[] reaction(boolean first,int error,int dataBytes)
	{
		byte[] r=new byte[4+dataBytes];
		r[0]=(byte) (first ? 0x00 : 0xFF);
		r[3]=(byte) error;
		return r;
	}
}
