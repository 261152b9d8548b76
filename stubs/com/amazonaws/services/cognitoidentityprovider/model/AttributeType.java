/* Stand-in for the AWS Mobile SDK class AttributeType. The app only names the type (AppHelper's
 * list of attributes to delete), so it has no members. */
package com.amazonaws.services.cognitoidentityprovider.model;

public class AttributeType {
}
