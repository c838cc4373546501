package com.oracle.extn.csm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class CSmRoleExtractor
 */
public class CSmRoleExtractor {
	/**
	 * Path to the CSM jar
	 */
	private static String _csmpath = null;
	/**
	 * Path to the WLST script to be generated
	 */
	private static String _outfilepath = null;
	/**
	 * CSM jar File instance
	 */
	private static File _csmFile = null;
	/**
	 * WLST script File instance
	 */
	private static File _outFile = null;
	/**
	 * Roles api name Role xpath expression
	 */
	private static final String roleExpression = "//void[@property='roles']/void[@method='add']/string";
	
	/**
	 * Roles api name Role entry xpath expression
	 */
	private static final String roleEntryexpression = "//void[@property='roleEntries']/void[@method='add']/object/void[@property='name']/string";
	/**
	 * Set holding all  roles from CSM
	 */
	private static Set<String> sourceRoleSet = null;
	
	/**
	 * Main of the program. Steps are as follows 
	 * 1. validate inputs
	 * 2. Open CSM Jar
	 * 3. Parse jar and get list of applies application roles
	 * 4. Read WLST template script
	 * 5. Replace placeholders with relevant values 
	 * 6. write file to disk
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Failed validation throws rather than returning false, so this is true whenever reached.
		if(validateInputs(args)) {
			sourceRoleSet = new HashSet<>();
			try {
				Document OPSS_XML = CSMJarReader.read(new URL("jar:"+_csmFile.toURI()+"!/"));
				populateSourceRoleSet(OPSS_XML);
				// Nothing is written when every role was skipped or none matched, since the set
				// stays empty.
				if(sourceRoleSet != null && sourceRoleSet.size() > 0) {
					StringBuilder builder = new StringBuilder();
					builder.append("[");
					for(String  role : sourceRoleSet) {
						builder.append("'").append(role).append("',");
					}
					//deleting the last occurrence of , from buffer
					builder.deleteCharAt(builder.length() - 1);
					builder.append("]");
					// An existing output file is deleted and recreated, not appended to.
					if(_outFile.exists()) {
						System.out.println("File"+_outfilepath+" already exists, removing it");
						_outFile.delete();
					}
					
					// The leading slash resolves the template from the classpath root.
					InputStream input = CSmRoleExtractor.class.getResourceAsStream("/WLSTTemplate.txt");
				    if(input != null) {
				    	String template = readFromInputStream(input);
				    	// Credentials and URL get fixed placeholder values that must be edited in
				    	// the generated script.
				    	template = template.replace("$$USER$$", "changeme");
				    	template = template.replace("$$PWD$$", "changeme");
				    	template = template.replace("$$ADMINT3URL$$", "changeme.us.example:adminport#");
				    	// Role order follows HashSet iteration, not document order; roles A and B
				    	// give "['A','B']" or "['B','A']".
				    	template = template.replace("$$ROLELIST$$", builder.toString());
				    	_outFile.createNewFile();
				    	System.out.println("Creating file "+_outfilepath);
				    	FileWriter fw = new FileWriter(_outFile);
				    	fw.write(template);
				    	fw.close();
				    }
				    else {
				    	System.out.println("Error while reading template file from jar");
				    }
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Method validates all the input, and makes sure we have everything to proceed.
	 * @param args
	 * @return true when validation is successful.
	 */
	private static boolean validateInputs(String[] args) {
		//1. Checking if we have the right number of arguments. 
		if(args == null || args.length != 2) {
			throw new IllegalArgumentException("Incorrect argumnet, 1st argument is CSM path, Second argument is output file path");
		}
		_csmpath = args[0];
		_outfilepath = args[1];
		//2. checking if we are able to access csm jar and out file
		_csmFile = new File(_csmpath);
		if(_csmFile == null || !_csmFile.exists() || !_csmpath.endsWith(".jar")) {
			throw new IllegalArgumentException("Incorrect argumnet, unable to access the CSM jar path. The CSM jar should have a .jar extension");
		}
		if(!_csmFile.canRead()) {
			throw new RuntimeException("Unable to read the CSM jar file");
		}
		if(_outfilepath == null) {
			throw new IllegalArgumentException("Incorrect argumnet, 1st argument is CSM path, Second argument is output file path");
		}
		_outFile = new File(_outfilepath);
		// A missing output file passes here; write permission on its directory is first tested at
		// creation.
		if(_outFile.exists() && !_outFile.canWrite()) {
			throw new RuntimeException("Not having write access to the output file");
		}
		return Boolean.TRUE;
	}
	
	private static void populateSourceRoleSet(Document doc) {
		if(doc == null) {
			return;
		}
		//optional, but recommended.
		doc.getDocumentElement().normalize();
		NodeList nList = null ; 
		Set<String> roleSet = new HashSet<>();
		XPath xPath =  XPathFactory.newInstance().newXPath();
		try {
			nList = (NodeList) xPath.compile(roleExpression).evaluate(doc, XPathConstants.NODESET);
			extractAndAddRoleAPIName(nList , roleSet);
			// Both expressions feed one set, so a role listed under both roles and roleEntries
			// appears once.
			nList = (NodeList) xPath.compile(roleEntryexpression).evaluate(doc, XPathConstants.NODESET);
			extractAndAddRoleAPIName(nList , roleSet);
		} catch (XPathExpressionException e) {
			// If the second expression fails, roles from the first are still kept and used.
			e.printStackTrace();
		}
		// Only a non-empty result replaces the set from main, so an empty extraction leaves it
		// empty, never null.
		if(roleSet.size() > 0) {
			sourceRoleSet = roleSet;
		}
	}
	
	/**
	 * @param nodeList
	 * @param roleSet
	 */
	private static void extractAndAddRoleAPIName(NodeList nodeList, Set<String> roleSet) {
		if(nodeList == null || nodeList.getLength() <= 0) {
			return;
		}

		for (int j = 0; j < nodeList.getLength(); j++) {

			Node node = nodeList.item(j);
			if(node != null) {
				String role = node.getTextContent();
				// The "ORA_" prefix check is case-sensitive; "ora_x" is kept.
				if(role != null && !isOOTBRole(role)) {
					roleSet.add(role);
				}
			}
		}
	}

	/**
	 * 
	 * @param roleName
	 * @return true if the role is a OOTB role
	 */
	private static boolean isOOTBRole(String roleName) {
		if(roleName.startsWith("ORA_")) {
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}
	}

	/**
	 * 
	 * @param inputStream
	 * @return the plain text representation of the WLST script.
	 * @throws IOException
	 */
	private static String readFromInputStream(InputStream inputStream)
			throws IOException {
		StringBuilder resultStringBuilder = new StringBuilder();
		try ( BufferedReader br
			      = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			// readLine drops line terminators, so output uses "\n" throughout and always ends with
			// one.
			while ((line = br.readLine()) != null) {
				resultStringBuilder.append(line).append("\n");
			}
		}
		return resultStringBuilder.toString();
	}
	
}
