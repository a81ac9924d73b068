/*
 * Example: sends a 300-byte S7 area to data block 10 of the PLC on the serial port given as the
 * argument, fetches it back, fetches part of it as S5 words, and shows two errors.
 * Run as: java -cp <the library and nrjavaserial> example/Rk512Example.java PORT
 * (bash example/run does so against the PLC stand-in on a pty pair).
 */
import de.prilalio.serial.j3964r.J3964R;
import de.prilalio.serial.rk512.DefaultS5Model;
import de.prilalio.serial.rk512.DefaultS7Model;
import de.prilalio.serial.rk512.Rk512toPLC;

import java.util.Arrays;

public class Rk512Example
{
	public static void main(String[] args)
	{
		String port=args[0];

		byte[] data=new byte[300];
		for (int i=0;i<data.length;i++)
			data[i]=(byte) i;
		DefaultS7Model sent=new DefaultS7Model(0,10,0,300);
		sent.setBytes(data);
		int result=new Rk512toPLC(sent,port).send(5000);
		System.out.println("send 300 bytes to DB 10: "+Rk512toPLC.getErrorMessage(result));

		DefaultS7Model fetched=new DefaultS7Model(0,10,0,300);
		result=new Rk512toPLC(fetched,port).fetch(5000);
		System.out.println("fetch them back: "+Rk512toPLC.getErrorMessage(result));
		if (result==0)
		{
			byte[] bytes=fetched.getBytes();
			for (int i=0;i<bytes.length;i++)
				System.out.print(J3964R.byte2Hex(bytes[i])+((i%25==24 || i==bytes.length-1) ? "\n" : " "));
			System.out.println("equal to what was sent: "+Arrays.equals(data,bytes));
		}

		// DW 2 to 5 are bytes 4 to 11 of the block, so after the send above they read 0405 0607
		// 0809 0A0B, high byte first.
		DefaultS5Model words=new DefaultS5Model(0,10,2,4);
		result=new Rk512toPLC(words,port).fetch(5000);
		System.out.print("fetch DW 2 to 5 as S5 words: "+Rk512toPLC.getErrorMessage(result));
		// The words are printed even when the fetch failed.
		short[] values=words.getWords();
		for (int i=0;i<values.length;i++)
			System.out.print(" "+J3964R.byte2Hex((byte) (values[i]>>8))+J3964R.byte2Hex((byte) values[i]));
		System.out.println();

		// an odd byte count is refused before anything is sent
		result=new Rk512toPLC(new DefaultS7Model(0,10,0,3),port).fetch(5000);
		System.out.println("fetch 3 bytes: "+Rk512toPLC.getErrorMessage(result));

		result=new Rk512toPLC(new DefaultS7Model(0,99,0,2),port).fetch(5000);
		System.out.println("fetch from DB 99, never written: "+Rk512toPLC.getErrorMessage(result));

		Rk512toPLC.closeAll();
	}
}
