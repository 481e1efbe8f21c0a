/*
 * Holds one authorization entry and converts it to and from the login service's DTO types. The
 * entry has a name, a type and a nested header with its own name, type and value. fromDto copies
 * the DTO's header fields into a new AuthorizationHeader and then fills the outer fields. toDto
 * rebuilds both DTO levels from the current fields.
 */
package de.rendavia.mticket.model.login;

import de.rendavia.mobileservice.login.dto.AuthorizationDto;
import de.rendavia.mobileservice.login.dto.AuthorizationHeaderDto;

public class Authorization {
    private String name;
    private String type;
    private AuthorizationHeader header;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AuthorizationHeader getHeader() {
        return header;
    }

    public void setHeader(AuthorizationHeader header) {
        this.header = header;
    }

    /**
     * Reads authorizationDto.getHeader() three times, so a DTO with a null header throws
     * NullPointerException. The result gets its own AuthorizationHeader object rather than a
     * reference to the DTO's header.
     */
    public static Authorization fromDto(AuthorizationDto authorizationDto) {
        AuthorizationHeader header = new AuthorizationHeader();
        header.setName(authorizationDto.getHeader().getName());
        header.setType(authorizationDto.getHeader().getType());
        header.setValue(authorizationDto.getHeader().getValue());
        Authorization authorization = new Authorization();
        authorization.setHeader(header);
        authorization.setName(authorizationDto.getName());
        authorization.setType(authorizationDto.getType());
        return authorization;
    }

    /**
     * The header must be set first: with header null, the first getter call throws
     * NullPointerException.
     */
    public AuthorizationDto toDto() {
        AuthorizationHeaderDto authorizationHeaderDto = new AuthorizationHeaderDto(header.getName(), header.getType(), header.getValue());
        return new AuthorizationDto(name, type, authorizationHeaderDto);
    }

    @Override
    public String toString() {
        return "Authorization{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", header=" + header +
                '}';
    }
}
