/*
 * Holds the database settings, loaded from ReadConfig by a static initializer when the class is
 * first used and read through package getters. Numeric settings fall back to their defaults when
 * missing, unparseable or negative. String settings are stored as ReadConfig returns them, which
 * is null for a missing key.
 */
package com.sylarix.common;

/**
 * 功能：获取配置对象
 */
public class DbConfigData {	
	/**
	 * DbBean reads 0 as c3p0, 1 as Tomcat, 2 as WebLogic and 3 as WebSphere.
	 */
	private static int Environment = 0;
	private static String JndiName = "";
	private static String Driver = "";
	private static String URL = "";
	private static String User = "";
	private static String Password = "";
	private static int InitialCapacity = 1;
	private static int MinimumCapacity = 1;
	private static int MaximumCapacity = 50;
	private static int CapacityIncrement = 10;
	private static int MaxStatements = 200;
	
	 static{ initPara(); }

	 private DbConfigData(){}
	
	private static void initPara(){		
		// Each of these is null when the key is missing, because ReadConfig.get returns null then.
		JndiName = ReadConfig.get("JndiName");
		Driver = ReadConfig.get("Driver");
		URL = ReadConfig.get("URL");
		User = ReadConfig.get("User");
		Password = ReadConfig.get("Password");
		
		try{
			// A missing key gives parseInt(null), which throws and selects 0. Negative values also
			// become 0, while values above 3 are kept.
			Environment = Integer.parseInt(ReadConfig.get("Environment"));
			if(Environment < 0){
				Environment = 0;
			}
		}catch(Exception e){
			Environment = 0;
		}
		
		try{
			// The same pattern follows for each size: non-numeric or negative input falls back to
			// the default, and zero is accepted. A negative initial capacity becomes 1, not 0.
			InitialCapacity = Integer.parseInt(ReadConfig.get("InitialCapacity"));
			if(InitialCapacity < 0){
				InitialCapacity = 1;
			}
		}catch(Exception e){
			InitialCapacity = 1;
		}
		
		try{
			MinimumCapacity = Integer.parseInt(ReadConfig.get("MinimumCapacity"));
			if(MinimumCapacity < 0){
				MinimumCapacity = 1;
			}
		}catch(Exception e){
			MinimumCapacity = 1;
		}
		
		try{
			MaximumCapacity = Integer.parseInt(ReadConfig.get("MaximumCapacity"));
			if(MaximumCapacity < 0){
				MaximumCapacity = 50;
			}
		}catch(Exception e){
			MaximumCapacity = 50;
		}
		
		try{
			CapacityIncrement = Integer.parseInt(ReadConfig.get("CapacityIncrement"));
			if(CapacityIncrement < 0){
				CapacityIncrement = 10;
			}
		}catch(Exception e){
			CapacityIncrement = 10;
		}
		
		try{
			MaxStatements = Integer.parseInt(ReadConfig.get("MaxStatements"));
			if(MaxStatements < 0){
				MaxStatements = 200;
			}
		}catch(Exception e){
			MaxStatements = 200;
		}		
	}
	
	
	
	protected  static String getJndiName(){
		return JndiName;
	}
	
	protected  static String getDriver(){
		return Driver;
	}
	
	protected  static String getURL(){
		return URL;
	}
	
	protected  static String getUser(){
		return User;
	}
	
	protected  static String getPassword(){
		return Password;
	}
	
	protected  static int getEnvironment(){
		return Environment;
	}
	
	protected  static int getInitialCapacity(){
		return InitialCapacity;
	}
	
	protected  static int getMinimumCapacity(){
		return MinimumCapacity;
	}
	
	protected  static int getMaximumCapacity(){
		return MaximumCapacity;
	}
	
	protected  static int getCapacityIncrement(){
		return CapacityIncrement;
	}
	
	protected  static int getMaxStatements(){
		return MaxStatements;
	}	
}
