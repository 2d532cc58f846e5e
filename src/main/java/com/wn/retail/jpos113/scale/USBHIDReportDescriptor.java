/*
 * Validates and copies a USB HID report descriptor, then prints it item by item as a readable
 * listing. parseData rejects null or empty input and wraps a private copy of the bytes. toString
 * walks that copy and splits each prefix byte into a data size and an item type. It gathers the
 * item's data bytes and names the item through the lookup helpers for collections, usage pages,
 * usages and input/output/feature flags. The last usage page seen and a collection nesting level
 * are kept across items, so later usages are named and lines are indented. main runs this over the
 * built-in descriptor array.
 */
package com.wn.retail.jpos113.scale;

public final class USBHIDReportDescriptor {
	
	/**
	 * Sample descriptor bytes used only by main; parseData copies them, so nothing in this class
	 * ever writes to this array.
	 */
	private static final byte[] METTLER_TOLEDO_SCALE_BC15_REPORT_DESCRIPTOR_DATA = new byte[] { 					
															(byte)0x05, (byte)0x8d, 
															(byte)0x09, (byte)0x01, 
																(byte)0xa1, (byte)0x01, 
																(byte)0x09, (byte)0x20, 
																(byte)0xa1, (byte)0x02, 
																(byte)0x09, (byte)0x30, 
																(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x01, 

																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0x09, (byte)0x21, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x22, 
																	(byte)0x29, (byte)0x2a, 
																	(byte)0xb1, (byte)0x00, 																	
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x50, (byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x0c, 
																	(byte)0x19, (byte)0x51, (byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0xc0, 

																	(byte)0x09, (byte)0x31, 
																	(byte)0xa1, (byte)0x02, 

																	(byte)0x85, (byte)0x02, 

																	(byte)0x75, (byte)0x01, 
																	(byte)0x95, (byte)0x03, 
																	(byte)0x15, (byte)0x00, 
																	(byte)0x25, (byte)0x01, 

																	(byte)0x09, (byte)0x81, 
																	(byte)0x09, (byte)0x80, 
																	(byte)0x09, (byte)0x82, 

																	(byte)0xb1, (byte)0x02, 

																	(byte)0x75, (byte)0x05, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0xb1, (byte)0x03, 
																	(byte)0xc0, 

																	(byte)0x09, (byte)0x32, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x03, 

																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0x09, (byte)0x70,                         	
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, 
																	(byte)0x29, (byte)0x78, 
																	(byte)0x81, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x50, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, 
																	(byte)0x29, (byte)0x5c, 
																	(byte)0x81, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, (byte)0x15, (byte)0x81, (byte)0x25, (byte)0x7f, 
																	(byte)0x81, (byte)0x02, 
																	(byte)0x75, (byte)0x10, 
																	(byte)0x09, (byte)0x40, (byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0x00, 
																	(byte)0x00, (byte)0x81, (byte)0x02, 
																	(byte)0xc0, 

																	(byte)0x09, (byte)0x33, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x04, 

																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0x09, (byte)0x70, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, 
																	(byte)0x29, (byte)0x78, 
																	(byte)0x81, (byte)0x00, 
																	(byte)0xc0, 

																	(byte)0xc0, 
																	(byte)0x09, (byte)0x34, 
																	(byte)0xa1, (byte)0x02, (byte)0x85, (byte)0x05, 
																	
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0x09, (byte)0x50, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x0c, 
																	(byte)0x19, (byte)0x51, 
																	(byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, 
																	(byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10, 
																	(byte)0x09, (byte)0x40, 
																	(byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0x00, 
																	(byte)0x00, (byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 

																	(byte)0x09, (byte)0x35, (byte)0xa1, (byte)0x02, (byte)0x85, (byte)0x06, 
																	(byte)0x75, (byte)0x10, (byte)0x95, (byte)0x02, (byte)0x09, (byte)0x60, 
																	(byte)0x09, (byte)0x61, (byte)0xb1, (byte)0x02, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x36, (byte)0xa1, (byte)0x02, (byte)0x85, (byte)0x07, 
																	(byte)0x75, (byte)0x08, (byte)0x95, (byte)0x05, (byte)0x09, (byte)0x62, 
																	(byte)0xb1, (byte)0x03, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x37, (byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x08, (byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x06, 
																	(byte)0x09, (byte)0x63, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x38, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x09, 
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x02, 
																	(byte)0x09, (byte)0x64, 
																	(byte)0xb1, (byte)0x03, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x39, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x0a, 
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x03, 
																	(byte)0x09, (byte)0x65, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x3a, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x0b, 
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, 
																	(byte)0x09, (byte)0x70, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, 
																	(byte)0x29, (byte)0x78, 
																	(byte)0xb1, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x50, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, 
																	(byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, 
																	(byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, 
																	(byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10, 
																	(byte)0x09, (byte)0x42, 
																	(byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0xff, 
																	(byte)0x00, (byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 

																	(byte)0x09, (byte)0x3b, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x0c, 
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x07, 
																	(byte)0x09, (byte)0x66, 
																	(byte)0xb1, (byte)0x03, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x3c, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x0d, 
																	(byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x07, 
																	(byte)0x09, (byte)0x67, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x3d, 
																	(byte)0xa1, (byte)0x02,
																	(byte)0x85, (byte)0x0e,
																	(byte)0x75, (byte)0x08,
																	(byte)0x95, (byte)0x01,
																	(byte)0x09, (byte)0x70,
																	(byte)0xa1, (byte)0x02,
																	(byte)0x15, (byte)0x01,
																	(byte)0x25, (byte)0x08,
																	(byte)0x19, (byte)0x71, 
																	(byte)0x29, (byte)0x78, 
																	(byte)0xb1, (byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x44, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x06, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0x09, (byte)0x50, (byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, (byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, (byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f,	(byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10,	(byte)0x95, (byte)0x03, 
																	(byte)0x09, (byte)0x40,	(byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0x00, 
																	(byte)0x00, (byte)0xb1,	(byte)0x02,	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x3e,	(byte)0xa1, (byte)0x02, 
																	(byte)0x85,	(byte)0x0f, (byte)0x75, (byte)0x08, 
																	(byte)0x95,	(byte)0x01, (byte)0x09, (byte)0x70,	
																	(byte)0xa1, (byte)0x02,
																	(byte)0x15,	(byte)0x01, (byte)0x25, (byte)0x08,
																	(byte)0x19,	(byte)0x71,	(byte)0x29,	(byte)0x78, 
																	(byte)0xb1,	(byte)0x00, 
																	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x44, (byte)0x15, (byte)0x00, (byte)0x25, (byte)0x06, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0x09, (byte)0x50,	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51,	(byte)0x29,	(byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0,	
																	(byte)0x09, (byte)0x41, (byte)0x15,	(byte)0x81, 
																	(byte)0x25, (byte)0x7f,	(byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10,	(byte)0x95, (byte)0x02, 
																	(byte)0x09,	(byte)0x40,	(byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0x00, 
																	(byte)0x00, (byte)0xb1,	(byte)0x02, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x3f, (byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x10, (byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, (byte)0x09, (byte)0x70, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, (byte)0x29, (byte)0x78, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x44, (byte)0x15, (byte)0x00, 
																	(byte)0x25, (byte)0x06, (byte)0xb1, (byte)0x02, 
																	(byte)0x09, (byte)0x50, (byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, (byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, (byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f, (byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10, (byte)0x09, (byte)0x40, 
																	(byte)0x15, (byte)0x00, (byte)0x27, (byte)0xff, 
																	(byte)0xff, (byte)0x00, (byte)0x00, (byte)0xb1, 
																	(byte)0x02, (byte)0xc0, 
	
																	(byte)0x09, (byte)0x45, (byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x11, (byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, (byte)0x09, (byte)0x70, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, (byte)0x29, (byte)0x78, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x44, (byte)0x15, (byte)0x00, 
																	(byte)0x25, (byte)0x06, (byte)0xb1, (byte)0x02, 
																	(byte)0x09, (byte)0x50, (byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, (byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, (byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f, (byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x10, (byte)0x09, (byte)0x40, 
																	(byte)0x15, (byte)0x00, (byte)0x27, (byte)0xff, 
																	(byte)0xff, (byte)0x00, (byte)0x00, (byte)0xb1, 
																	(byte)0x02, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x46, (byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x12, (byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x01, (byte)0x09, (byte)0x70, 
																	(byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x08, 
																	(byte)0x19, (byte)0x71, (byte)0x29, (byte)0x78, 
																	(byte)0xb1, (byte)0x00,	(byte)0xc0, 
																	
																	(byte)0x09, (byte)0x44, (byte)0x15, (byte)0x00, 
																	(byte)0x25, (byte)0x06, (byte)0xb1, (byte)0x02, 
																	(byte)0x09, (byte)0x50, (byte)0xa1, (byte)0x02, 
																	(byte)0x15, (byte)0x01, (byte)0x25, (byte)0x09, 
																	(byte)0x19, (byte)0x51, (byte)0x29, (byte)0x5c, 
																	(byte)0xb1, (byte)0x00, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x41, (byte)0x15, (byte)0x81, 
																	(byte)0x25, (byte)0x7f, (byte)0xb1, (byte)0x02, 
																	(byte)0x75, (byte)0x20, (byte)0x95, (byte)0x02, 
																	(byte)0x09, (byte)0x43, (byte)0x15, (byte)0x00, 
																	(byte)0x27, (byte)0xff, (byte)0xff, (byte)0xff, 
																	(byte)0xff, (byte)0xb1, (byte)0x02, (byte)0xc0, 
																	
																	(byte)0x09, (byte)0x47, (byte)0xa1, (byte)0x02, 
																	(byte)0x85, (byte)0x13, (byte)0x75, (byte)0x08, 
																	(byte)0x95, (byte)0x0c, (byte)0x09, (byte)0x5d, 
																	(byte)0xb1, (byte)0x02, 
																	(byte)0xc0, 
																	
																   (byte)0xc0, (byte)0xc0   
	};
		
	/**
	 * Holds the copy made by parseData, so changes the caller later makes to its own array do not
	 * show up in the listing.
	 */
	private final byte [] descriptorData;  // the report descriptor	
	
	/**
	 * Private, so parseData is the only way to create an instance; the array is stored as given
	 * because parseData has already copied it.
	 */
	private USBHIDReportDescriptor(byte[] descriptorData) {
		this.descriptorData = descriptorData;
	}
	
	/**
	 * Checks the input and copies it, but does not decode anything yet; the items are only decoded
	 * when toString walks the bytes.
	 */
	public static USBHIDReportDescriptor parseData(byte [] descriptorData) throws IllegalArgumentException{
		// A null array is rejected before the length check, which would otherwise throw a
		// NullPointerException.
		if (descriptorData == null)
			throw new IllegalArgumentException("descriptor data must not be null");
		// An empty array is also rejected, so toString always has at least one prefix byte to
		// start from.
		if (descriptorData.length < 1)
			throw new IllegalArgumentException("descriptor data must not be empty array");
		
		// create a copy
		byte [] dataCopy = new byte[descriptorData.length];
		// The copy has the same length as the input and is filled from index 0, so the byte
		// positions used by toString match the caller's array.
		System.arraycopy(descriptorData, 0, dataCopy, 0, descriptorData.length);
			
		return new USBHIDReportDescriptor(dataCopy);
	}
	
	// Every item is dumped to System.out; the returned string only holds the descriptor size.
	@Override
	public String toString() {
		// These per-item working values are declared outside the loop and reset at the start of
		// each item.
		int bSize;
		int bType;
		int b_Tag;
		long data;	// item data (0, 1, 2 or 4 bytes)
		String itemTag;
		// Starts at 1, so top-level items are indented by two spaces; prefix() writes two spaces
		// per level.
		int curr_level = 1;
		// Stays -1 until a USAGE_PAGE item is seen, so toUsage returns "???" for any usage that
		// comes before one. Once set, the value carries over to every following item, because the
		// usage page is a global item.
		long usagepage = -1;	// Used in case of an usage: store here usagepage
		
		StringBuilder sb = new StringBuilder();
		// Only this header and the closing bracket go into the returned string; the item lines are
		// printed as they are decoded.
		sb.append("USBHIDReportDescriptor["+"size="+descriptorData.length+":"+"\n");
				
		// The loop index moves by more than one per item: the i = i + bSize step at the end skips
		// the data bytes, and i++ then moves to the next prefix byte.
		for (int i = 0; i < descriptorData.length; i++) {
			// Resetting data to zero matters, because the byte loop below adds into it rather than
			// assigning it.
			bSize= 0;
			bType= 0;
			b_Tag= 0;
			data = 0;
			itemTag = "???";
			// Masking with 0xFF turns the signed byte into 0..255, so prefix>>2 is non-negative
			// and toBinaryString gives at most six digits. Without the mask, a byte such as 0xB1
			// would produce a 32-digit negative pattern and match no tag.
			int prefix = 0xFF & descriptorData[i];
			
			// The low two bits are the size code, and code 3 means four data bytes, not three. For
			// example, prefix 0x27 has code 3, so four data bytes follow it.
			switch(0x3 & descriptorData[i]) {
			case 0:
				bSize=0;
				break;
			case 1:
				bSize=1;
				break;
			case 2:
				bSize=2;
				break;
			case 3:
				bSize=4;
				break;
			}

			// Bits 2 and 3 give the item type. The sign extension of >> on a negative byte does
			// not matter here, because the mask keeps only those two bits.
			switch(0x3 & (descriptorData[i]>>2)) {
			case 0:
				bType=0; // Main
				break;
			case 1: 
				bType=1; // Global
				break;
			case 2:
				bType=2; // Local
				break;
			case 3:
				bType=3; // Long Item
				break;
			} 
			
			b_Tag = (0xF & (descriptorData[i]>>4));
			
			
			// Combines the bSize data bytes into data, each taken unsigned, least significant
			// first as HID sends them. A long is used so four bytes of 0xFF stay positive
			// (4294967295).
			for (int j = 1; j <= bSize; j++ ) {
				data = data + ((long) (0xFF & descriptorData[i+j]) << (8 * (j - 1)));
			}
			
			// prefix>>2 holds tag and type, matched as binary text
			if (bType == 0) {	// Main
				
				// All main tags shown have their high bit set, so prefix>>2 always has six binary
				// digits here and no zero padding is needed. For example, prefix 0xB1 gives 177>>2
				// = 44, which is "101100", so the item is listed as FEATURE.
				if ("100000".equals(Integer.toBinaryString(prefix>>2))) 
				{
					// The data byte holds the flag bits, which toInputOutputFeatureDescription
					// turns into text; the same helper serves the OUTPUT and FEATURE branches
					// below.
					itemTag = "INPUT ("+toInputOutputFeatureDescription(data)+")";
				} else
				if ("100100".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "OUTPUT ("+toInputOutputFeatureDescription(data)+")";
				} else
				if ("101100".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "FEATURE ("+toInputOutputFeatureDescription(data)+")";
				} else
				if ("101000".equals(Integer.toBinaryString(prefix>>2))) 
				{
					// The level is raised after the label is built but before printing, so a
					// COLLECTION line appears at the depth of its own contents.
					itemTag = "COLLECTION ("+toCollection(data)+")";
					curr_level++;
				} else					
				if ("110000".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "END_COLLECTION";
					// Lowered before printing, so END_COLLECTION lines up with the items outside
					// the collection it closes.
					curr_level--;
				} else {  
					// Any other main tag is listed with its binary type-and-tag bits, so unknown
					// items are still shown and their data bytes are still skipped.
					itemTag = "RESERVED MAIN ITEM ("+Integer.toBinaryString(prefix>>2)+")";
				}
				
			} else if (bType == 1) {	// Global
				
				// toBinaryString drops leading zeros, so global tags below 8 give fewer than six
				// digits, and zeros are added in front before comparing. For example, prefix 0x05
				// gives 1, then "1", then "000001", which is USAGE_PAGE.
				if ("000001".equals("00000"+Integer.toBinaryString(prefix>>2))) 
				{
					// Remembered for the USAGE branch below, which needs the current page to name
					// a usage.
					usagepage = data;
					itemTag = "USAGE_PAGE ("+toUsagePage(data)+")";
				} else
				if ("000101".equals("000"+Integer.toBinaryString(prefix>>2))) 
				{
					// Minimums go through signed() using the item's own byte count, so a one-byte
					// 0x81 is shown as negative rather than as 129.
					itemTag = "LOGICAL_MINIMUM ("+signed(data, bSize)+")";
				} else
				if ("001001".equals("00"+Integer.toBinaryString(prefix>>2))) 
				{
					// The value is printed unsigned as assembled. For example, prefix 0x26 with
					// data bytes 0x10 0x27 has two data bytes, giving 0x2710, which prints as
					// 10000.
					itemTag = "LOGICAL_MAXIMUM ("+data+")";
				} else
				if ("001101".equals("00"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "PHYSICAL_MINIMUM ("+signed(data, bSize)+")";
				} else
				if ("010001".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "PHYSICAL_MAXIMUM ("+data+")";
				} else
				if ("010101".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "UNIT_EXPONENT ("+data+")";
				} else
				if ("011001".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "UNIT ("+"???"+")";
				} else
				if ("011101".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "REPORT_SIZE ("+data+")";
				} else
				if ("100001".equals(Integer.toBinaryString(prefix>>2))) 
				{
					// Printed in hex. For example, prefix 0x85 with data 0x01 is a global item
					// (0x85>>2 = 0x21, which is "100001") and prints as REPORT_ID (0x1).
					itemTag = "REPORT_ID ("+"0x"+Long.toHexString(data)+")";
				} else
				if ("100101".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "REPORT_COUNT ("+data+")";
				} else
				if ("101001".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "PUSH ("+"???"+")";
				} else
				if ("101101".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "POP ("+"???"+")";
				} else 
				{
					itemTag = "RESERVED GLOBAL ITEM ("+Integer.toBinaryString(prefix>>2)+")";
				}
					
				
			} else if (bType == 2) {	// Local
				
				// Local tags get the same zero padding. For example, prefix 0x09 gives 2, then
				// "10", then "000010", which is USAGE; prefix 0x19 gives "110", then "000110",
				// which is USAGE_MINIMUM.
				if ("000010".equals("0000"+Integer.toBinaryString(prefix>>2))) 
				{
					// Names the usage against the page from the most recent USAGE_PAGE item, not a
					// page stored with the usage.
					itemTag = "USAGE ("+toUsage(usagepage,data)+")";
				} else
				if ("000110".equals("000"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "USAGE_MINIMUM ("+"0x"+Long.toHexString(data)+")";
				} else
				if ("001010".equals("00"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "USAGE_MAXIMUM ("+"0x"+Long.toHexString(data)+")";
				} else
				if ("001110".equals("00"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "DESIGNATOR_INDEX ("+"???"+")";
				} else
				if ("010010".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "DESIGNATOR_MINIMUM ("+"???"+")";
				} else
				if ("010110".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "DESIGNATOR_MAXIMUM ("+"???"+")";
				} else
				if ("011110".equals("0"+Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "STRING_INDEX ("+"???"+")";
				} else
				if ("100010".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "STRING_MINIMUM ("+"???"+")";
				} else
				if ("100110".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "STRING_MAXIMUM ("+"???"+")";
				} else
				if ("101010".equals(Integer.toBinaryString(prefix>>2))) 
				{
					itemTag = "DELIMITER ("+"???"+")";
				} else 
				{
					itemTag = "RESERVED LOCAL ITEM ("+Integer.toBinaryString(prefix>>2)+")";
				}
				
			} else {
				// Type 3 is not decoded further; only the bSize data bytes from the prefix are
				// skipped before the next item.
				itemTag = "RESERVED LONG ITEM ("+Integer.toBinaryString(prefix>>2)+")";
			}
			// Prints the prefix plus its data bytes in hex, then the indented label; bytesToString
			// stops at the array end, so the printed bytes never run past it.
			System.out.println(bytesToString(descriptorData,i,(1+bSize))+"     // "+prefix(curr_level)+itemTag);
			// Together with the loop's i++, this lands on the next prefix byte. For example, an
			// item of 0x85 0x01 at index 10 gives i = 11 here and then 12 for the next item.
			i = i + (bSize);
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * A minimum's data is signed: its highest data bit is the sign, so 0x81 is -127.
	 */
	private static long signed(long data, int bSize) {
		// The cast keeps only the low 8, 16 or 32 bits and reads them as two's complement. For
		// example, 0xFF81 with two data bytes becomes -127; a size of 0 falls through to the int
		// cast and gives 0.
		if (bSize == 1) return (byte) data;
		if (bSize == 2) return (short) data;
		return (int) data;
	}
	
	/**
	 * Reads only bits 0 to 2 of the item data. For example, 0x02 gives "Data,Var,Abs" and 0x03
	 * gives "Const,Var,Abs"; higher bits are ignored.
	 */
	private String toInputOutputFeatureDescription(long data) {
		StringBuilder sb = new StringBuilder();
		sb.append( (data&0x01) == 0x00 ? "Data" : "Const");
		sb.append( (data&0x02) == 0x00 ? ",Array" : ",Var");
		sb.append( (data&0x04) == 0x00 ? ",Abs" : ",Rel");
		return sb.toString();
	}
	
	/**
	 * Values 0 to 6 are named types, 0x07 to 0x7F are reserved and 0x80 to 0xFF are vendor
	 * defined; anything above 0xFF, which only a longer data field can carry, gives "???".
	 */
	private String toCollection(long data) {
		if (data == 0) return "Physical";
		if (data == 1) return "Application";
		if (data == 2) return "Logical";
		if (data == 3) return "Report";
		if (data == 4) return "NamedArray";
		if (data == 5) return "UsageSwitch";
		if (data == 6) return "UsageModifier";
		if (data >= 0x07 && data <= 0x7F) return "Reserved";
		if (data >= 0x80 && data <= 0xFF) return "VendorDefined";
		return "???";
	}
	
	/**
	 * Only three pages are named; any other page is shown in hex between question marks. For
	 * example, 0x01 becomes "???0x1???".
	 */
	private String toUsagePage(long data) {
		if (data == 0x8C) return "Bar Code Scanner";
		if (data == 0x8D) return "Scale";
		if (data == 0x8E) return "MSR";
		return "???"+"0x"+Long.toHexString(data).toUpperCase()+"???";
	}
	
	/**
	 * Formats byteCount bytes starting at start, each followed by ", ". The loop also stops at the
	 * array end, so asking for more bytes than remain just prints fewer.
	 */
	private String bytesToString(byte[] a,int start,int byteCount) {
		StringBuilder value = new StringBuilder();

		for (int i = start; (i < a.length) && (i < start+byteCount); i++) {
			value.append(string(a[i])).append(", ");
		}
		return value.toString();
	}
	
	/**
	 * Only the scale page 0x8D is resolved. For any other page, including the -1 start value, and
	 * for any unknown usage on that page, the result is "???".
	 */
	private String toUsage(long usagepage, long usage) {
		if (usagepage == 0x8D) {
			
			if (usage == 0x00) return "UNDEFINED";
			if (usage == 0x01) return "Weighing Device";
			if (usage == 0x20) return "Scale Device";
			if (usage == 0x21) return "Scale Class I Metric";
			if (usage == 0x22) return "Scale Class I Metric";
			if (usage == 0x23) return "Scale Class II Metric";
			if (usage == 0x24) return "Scale Class III Metric";
			if (usage == 0x25) return "Scale Class IIIL Metric";
			if (usage == 0x26) return "Scale Class IV Metric";
			if (usage == 0x27) return "Scale Class III English";
			if (usage == 0x28) return "Scale Class IIIL English";
			if (usage == 0x29) return "Scale Class IV English";
			if (usage == 0x2A) return "Scale Class Generic";
			if (usage == 0x30) return "Scale Attribute Report";
			if (usage == 0x31) return "Scale Control Report";
			if (usage == 0x32) return "Scale Data Report";
			if (usage == 0x33) return "Scale Status Report";
			if (usage == 0x34) return "Scale Weight Limit Report";
			if (usage == 0x35) return "Scale Statistics Report";
			if (usage == 0x40) return "Data Weight";
			if (usage == 0x41) return "Data Scaling";
			if (usage == 0x50) return "Weight Unit";
			if (usage == 0x51) return "Weight Unit Milligram";
			if (usage == 0x52) return "Weight Unit Gram";
			if (usage == 0x53) return "Weight Unit Kilogram";
			if (usage == 0x54) return "Weight Unit Carats";
			if (usage == 0x55) return "Weight Unit Taelst";
			if (usage == 0x56) return "Weight Unit Grainst";
			if (usage == 0x57) return "Weight Unit Pennyweightst";
			if (usage == 0x58) return "Weight Unit Metrict";
			if (usage == 0x59) return "Weight Unit Avoir Ton";
			if (usage == 0x5A) return "Weight Unit Troy Ounce";
			if (usage == 0x5B) return "Weight Unit Ounce";
			if (usage == 0x5C) return "Weight Unit Pound";
			if (usage == 0x60) return "Calibration Count";
			if (usage == 0x61) return "Re-Zero Count";
			if (usage == 0x70) return "Scale Status";
			if (usage == 0x71) return "Scale Status Fault";
			if (usage == 0x72) return "Scale Status Stable at Center of Zero";
			if (usage == 0x73) return "Scale Status In Motion";
			if (usage == 0x74) return "Scale Status Weight Stable";
			if (usage == 0x75) return "Scale Status Under Zero";
			if (usage == 0x76) return "Scale Status Over Weight Limit";
			if (usage == 0x77) return "Scale Status Requires Calibration";
			if (usage == 0x78) return "Scale Status Requires Rezeroing";
			if (usage == 0x80) return "Zero Scale";
			if (usage == 0x81) return "Enforced Zero Return";			
			return "???";
		}
		
	
		return "???";
	}
	
	/**
	 * Pads single hex digits with a leading zero so every byte prints as two digits. For example,
	 * 0x05 prints as "0x05" and 0xAB as "0xAB".
	 */
	private String string(byte value) {
		StringBuilder sb = new StringBuilder();
		sb.append("0x");
		if ((0xFF & value) <= 0x0F) sb.append("0");
		sb.append(Integer.toHexString((0xFF & value)).toUpperCase());
		return sb.toString();
	}
	
	/**
	 * Two spaces per level. For example, a level of 3 gives six spaces; a level of 0 or below
	 * gives an empty string.
	 */
	private String prefix(int curr_level) {
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < curr_level) {
		  sb.append("  ");
		  i++;
		}
		return sb.toString();
	}
	
	/**
	 * Parses the built-in descriptor array; the toString call prints every item line first, and
	 * println then prints only the returned size header.
	 */
	public static final void main(String args[]) {
		
		USBHIDReportDescriptor d = USBHIDReportDescriptor.parseData(USBHIDReportDescriptor.METTLER_TOLEDO_SCALE_BC15_REPORT_DESCRIPTOR_DATA);
		System.out.println(d.toString());
	}
	
}
