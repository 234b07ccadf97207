/*
 * Loads key=value lines from DbConfig.properties under the web application's WEB-INF/classes into
 * a static map, once, when the class initializes, and serves them by key through get. The file's
 * location is derived from where this class itself was loaded. Read and lookup failures are logged
 * instead of thrown, which leaves the map empty or partly filled and makes get return null.
 */
package com.sylarix.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 功能：动态读取配置项(初始化的时候就读取配置文件中的参数)
 */
public class ReadConfig {	
	/**
	 * Keys and values are trimmed strings; a repeated key replaces the earlier value.
	 */
	private static HashMap hm = new HashMap();//用于传递读取数据库连接的参数
	
	private static Logger log = Logger.getLogger(ReadConfig.class);
	
	static{ init(); }// 动态读取参数
	
	/**
	 * 构造函数(无用私有)
	 */
	private ReadConfig(){}	
	
	/**
	 * 读取配置文件中的参数
	 */
	private static void init(){		
		BufferedReader in = null;
		try{
			String config_path = getPropertiesFilePath();
				
			//从配置文件中读取配置信息并放入map中
			log.debug("******************************DbConfig.properties************************************");
			in = new BufferedReader(new InputStreamReader(new FileInputStream(config_path)));
			String tmp = "";
			while((tmp = in.readLine()) != null){
				log.debug(tmp.trim().startsWith("Password") ? "Password=******" : tmp); // 不输出密码
				// The line is split at the first "=", so a value may contain more; "URL=a=b"
				// stores key URL with value "a=b". Lines without "=" are skipped.
				int x = tmp.indexOf("=");
				if(x == -1){
					continue;
				}
				String name = tmp.substring(0,x).trim();
				String value = tmp.substring(x+1,tmp.length()).trim();
				hm.put(name,value);
			}
			log.debug("******************************end****************************************************");
		}catch(Exception e){
			log.error("读取配置参数出错", e);
		}
		// The reader is closed after both success and failure.
		try{
			if(in != null){
				in.close();
			}
		}catch(Exception e){
			log.error("关闭配置文件出错", e);
		}
	}
	
	/**
     * 获取配置文件DbConfig.properties的路径，路径按UTF-8解码
     * 
     * @return 配置文件的路径
     * @throws Exception
     */
    private static String getPropertiesFilePath() throws Exception {
        // getResource("") gives the URL of this class's package directory. Decoding turns escapes
        // such as %20 back into characters.
        String config_path = ReadConfig.class.getResource("").getFile(); 
        config_path = URLDecoder.decode(config_path, "UTF-8"); 

        // 取WEB-INF之前的部分，拼出WEB-INF/classes下配置文件的路径
        config_path = config_path.substring(0, config_path.lastIndexOf("/WEB-INF"));
        config_path += "/WEB-INF/classes/DbConfig.properties";

        // Drops a leading "file:" scheme so that File receives a plain path.
        String temp = config_path.substring(0, 5); // 去掉前缀file:
        if ("file:".equalsIgnoreCase(temp)) {
            config_path = config_path.substring(5);
        }
        log.info("config_path=" + config_path);

        File file = new File(config_path); // 看是否存在，如果存在则读取返回
        if (file.exists()) {
            return config_path;
        } else {
            throw new Exception("未找到配置文件DbConfig.properties");
        }
    }

	/**
	 * 根据name获取value
	 * @param name 属性名称(配置参数中的key)
	 * @return 属性值(配置参数中对应参数的值)
	 */
	protected static String get(String name){
		try{
			// A missing key makes hm.get return null and toString throw, which is logged before
			// returning null.
			return hm.get(name).toString();
		}catch(Exception e){
			log.error("获取配置项出错", e);
			return null;
		}
	}
}
