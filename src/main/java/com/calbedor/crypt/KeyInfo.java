/*
 * Holder for the values of a validated key: five public strings, null until assigned, each with a
 * getter that returns the field unchanged.
 */
package com.calbedor.crypt;

public final class KeyInfo {
	 public String Product = null;
	 public String Version = null;
	 public String License = null;
	 public String Custom  = null;
	 public String Deadline = null;
	 
	 public String getProduct () {
		 return Product;
	 }
	 public String getVersion () {
		 return Version;	
	 }
	 public String getLicense () {
		 return License;
	 }
	 public String getCustom () {
		return Custom; 
	 }
	 public String getDeadline () {
		return Deadline; 
	 }	 
}
