/*
 * Plain mutable user model with one getter and one setter per field. Unlike the feed models, it
 * does not implement Serializable.
 */
package br.com.bravefen.govern.politico;

import java.util.Date;

public class User {

    /**
     * The getter and setter pass the same mutable Date instance through without copying it.
     */
    private Date dataNascimento;
    private String email;
    /**
     * Boxed Integer, so it can be null when no city is set, whereas idUsuario is a primitive int
     * that defaults to 0.
     */
    private Integer idCidade;
    private int idUsuario;
    private String nomeUsuario;
    private char sexo;
    private String urlFoto;
    private boolean verificado;

    public Date getDataNascimento() {
        return dataNascimento;
    }

    public String getEmail() {
        return email;
    }

    public Integer getIdCidade() {
        return idCidade;
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public char getSexo() {
        return sexo;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public boolean isVerificado() {
        return verificado;
    }

    public void setDataNascimento(Date dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdCidade(Integer idCidade) {
        this.idCidade = idCidade;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public void setSexo(char sexo) {
        this.sexo = sexo;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public void setVerificado(boolean verificado) {
        this.verificado = verificado;
    }
}
