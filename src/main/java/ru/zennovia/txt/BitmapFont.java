/*
 * Loads bitmap fonts stored as numbered resource pairs, each a .prop file of bytes and a .png
 * image. The constructor probes the .prop files from number zero and stops at the first one that
 * is missing or unreadable. load then reads one font's header, glyph table and image. The stream
 * field carries failure between these steps, since each step runs only while it is non-null.
 */
package ru.zennovia.txt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public int[] widths;
	public int height;
	public int[][] glyphs;
	private InputStream stream;
	private byte[] buffer;
	private int size;
	private int rowCount;
	private int columnCount;
	public Image image;
	public int fontCount = 0;

	public BitmapFont()
	{
		boolean hasFont = true;
		fontCount = 0;
		
		while (hasFont)
		{
			stream = null;
			stream = getClass().getResourceAsStream("/fontin" + fontCount + ".prop");
			buffer = new byte[3];
			
			if (stream == null)
				hasFont = false;
			else
				try 
				{
					new DataInputStream(stream).readFully(buffer);
					stream.close();
				}	
				catch (IOException ioe) 
				{
					stream = null;
					hasFont = false;
				}
			
			// Only fonts whose first three bytes were read add a width, so widths and fontCount
			// stay in step; with no fonts, widths stays null.
			if (stream != null)
				widths = appendInt(decodeByte(buffer[2]), widths);
			
			if (hasFont)
			{
				fontCount++;
			}
		}
	}
	
	public final void load(int fontNum)
	{
		stream = null;
		stream = getClass().getResourceAsStream("/fontin" + fontNum + ".prop");
		// size starts at -1 because the loop also counts the final read that returns -1, so a
		// 10-byte file ends with size 10.
		size = -1; 
		int temp = 0;

		while (temp >= 0 && stream != null) //Get file size
		{ 
			try 
			{
				temp = stream.read();
				size++; 
			} 
			catch (IOException e) { }
		}
		
		try { stream.close(); } catch (Exception e) { }
		stream = null;
		stream = getClass().getResourceAsStream("/fontin" + fontNum + ".prop");
		buffer = new byte[5]; //Get the glyph options
		
		if (stream == null) 
			System.out.println("Resource not found");
		else 
			try 
			{
				new DataInputStream(stream).readFully(buffer);
			} 
			catch (IOException ioe) 
			{
				stream = null;
			}
		
		if (stream != null) //Get column and row count
		{ 
			height = decodeByte(buffer[2]);
			rowCount = decodeByte(buffer[3]);
			columnCount = decodeByte(buffer[4]);
			// Everything after the 5-byte header is taken as glyph records of three bytes each.
			buffer = new byte[size - 5]; //Get the glyphs themselves without 5 bytes of header
			glyphs = new int[rowCount][columnCount]; //Create array for them
			try 
			{
				new DataInputStream(stream).readFully(buffer);
				stream.close();
			} 
			catch (IOException ioe) 
			{ 
				stream = null;
			}
		}
		
		if (stream != null)
		{
			// Record k fills row k of glyphs with its three unsigned values, and the integer
			// division drops a trailing partial record.
			for (int k = 0; k < (buffer.length / 3); k++) 
			{
				glyphs[k][0] = decodeByte(buffer[k * 3]);
				glyphs[k][1] = decodeByte(buffer[k * 3 + 1]);
				glyphs[k][2] = decodeByte(buffer[k * 3 + 2]);
			}
		}
		
		try 
		{
			image = Image.createImage("/fontin" + fontNum + ".png");
		} 
		catch (IOException e) 
		{ }
		
		buffer = null;
	}
	
	/**
	 * Same as b & 0xff: the byte read as unsigned, so (byte)-56 gives 200.
	 */
	private static int decodeByte(byte b) 
	{
		int upper = (b & 0xf0); //Remove sign bit
		int lower = (b & 0x0f);

		return upper | lower;
	}
	
	/**
	 * Returns a new array one longer with newInt last, and a null list gives a one-element array.
	 */
	private static int[] appendInt(int newInt, int[] newIntList) 
	{
		int[] temp;
		
		if (newIntList == null) 
		{
			temp = new int[1];
			temp[0] = newInt;
		} 
		else 
		{
			temp = new int[newIntList.length + 1];
			
			for (int i = 0; i < newIntList.length; i++) 
			{
				temp[i] = newIntList[i];
			}
			temp[newIntList.length] = newInt;
		}
		
		return temp;
	}
}
