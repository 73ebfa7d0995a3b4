// Stand-in for the evaluation-service library's details of an evaluated object.
package kd.hrmp.bes.common.dto.evalrel;

import java.util.Date;

public class EvalObjectInfo {
    private String number;
    private String name;
    private String phone;
    private String email;
    private String headPicture;
    private String gender;
    private Date birthday;
    private Integer age;
    private String company;
    private String department;
    private String position;
    private String stdPosition;
    private String job;
    private String cadreCategory;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getStdPosition() {
        return stdPosition;
    }

    public void setStdPosition(String stdPosition) {
        this.stdPosition = stdPosition;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getCadreCategory() {
        return cadreCategory;
    }

    public void setCadreCategory(String cadreCategory) {
        this.cadreCategory = cadreCategory;
    }
}
