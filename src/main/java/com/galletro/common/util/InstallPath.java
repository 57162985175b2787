package com.galletro.common.util;

import java.io.File;

public class InstallPath
{
	public InstallPath()
	{
	}

	// the absolute path of a file in the install directory: the system property install.path,
	// or the working directory where it is unset
	public String fullyQualifyFile(String name)
	{
		String dir = System.getProperty("install.path", System.getProperty("user.dir"));
		return new File(dir, name).getAbsolutePath();
	}
}
