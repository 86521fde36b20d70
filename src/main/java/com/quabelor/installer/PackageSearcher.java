package com.quabelor.installer;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;

public class PackageSearcher {
	
	/**
	 * Finds out if package is selected or not.
	 * 
	 * @param packageName -  name of the pack to search.
	 * @param data -  instance of the AutomatedInstallData.
	 * @return - boolean contains true - if pack exists in data otherwise false.
	 */
	public static boolean isPackageSelectedByName(String packageName, AutomatedInstallData data) 
	{
		boolean result = false;
			
		for (Pack pack : data.selectedPacks){
			if (pack.name.equalsIgnoreCase(packageName)){
				result = true;
				break;
			}
		}
		return result;
	}	
}
